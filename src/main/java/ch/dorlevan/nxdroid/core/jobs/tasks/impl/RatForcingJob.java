/*
 * Tries to put the mobile connection on a named radio generation (2G, 3G, 4G or AUTO), probes
 * reachability over HTTP, and then runs a child job for the spec's group. onStart starts a
 * background PdpCheckTask, and its Boolean outcome comes back wrapped in a ForceResult message.
 * onAbort acts on that message: it either spawns the child or ends the job with UnknownError.
 * Child messages pass up unchanged, and parent messages pass down unless they are a ResetMessage.
 * The result field is written by whichever lifecycle callback first finds it null, and showStatus
 * routes at most one ResultEvent per start.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.impl;

import ch.dorlevan.nxdroid.core.NxConfig;
import android.os.AsyncTask;

import ch.dorlevan.nxdroid.core.jobs.JobExecutorAgent;
import ch.dorlevan.nxdroid.core.jobs.JobTask;
import ch.dorlevan.nxdroid.core.jobs.JobTask.ResetMessage;
import ch.dorlevan.nxdroid.core.jobs.JobTask.StringMessage;
import ch.dorlevan.nxdroid.core.jobs.base.Message;
import ch.dorlevan.nxdroid.core.jobs.specs.NamedSpec;
import ch.dorlevan.nxdroid.core.jobs.tasks.base.range.Box;
import ch.dorlevan.nxdroid.core.jobs.util.ConnectivityHelper.NetworkGeneration;
import ch.dorlevan.nxdroid.core.model.ConnectivityType;
import ch.dorlevan.nxdroid.core.model.FilterHolder;
import ch.dorlevan.nxdroid.core.model.JobStatus;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public final class RatForcingJob
extends JobTask {

	/**
	 * Final status of the job. Every writer checks for null first, so the first status set wins
	 * and later callbacks cannot overwrite it. onShutdown routes whatever it holds, null included.
	 */
	private JobStatus result = null;
	/**
	 * Guards showStatus so that only one ResultEvent is routed between one onStart and the next;
	 * onStart resets it.
	 */
	private Boolean finished = false;
	/**
	 * Background check started by onStart. initialize() cancels it with interruption and clears
	 * the reference.
	 */
	private AsyncTask<String, Void, Boolean> pdpCheckTask;

	public RatForcingJob(JobExecutorAgent jobExecutorAgent) {
		super(jobExecutorAgent);
	}

	@Override
	public final void handleTimeout(int what) {}

	@Override
	public final void onFlagChanged(boolean status) {
		// Cancels any running check first. A true flag records CancelledUser and a false flag
		// records UnknownError, but only if no status was set before.
		this.initialize();
		if (this.result == null) {
			if (status)
				this.result = JobStatus.CancelledUser;
			else
				this.result = JobStatus.UnknownError;
		}
	}

	@Override
	public final void onStart() {

		// Routes a Box with all three values at zero before any work starts; onChildStopped routes
		// one with all values at one.
		route(new Box(Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f)));

		finished = false;
		// The spec is cast without a check, so this job requires a NamedSpec; any other spec type
		// throws ClassCastException here.
		NamedSpec spec = (NamedSpec) this.spec;
		// The technology check runs only when the spec has a name and logger.debug is set.
		// Otherwise forcing is skipped, and a ForceResult of true is posted at once, as if forcing
		// had succeeded.
		if (spec.name != null && logger.debug)
		{
			pdpCheckTask = new PdpCheckTask();
			// The spec name is the technology string, for example "4G"; forceTechnology reads only
			// the first array element.
			pdpCheckTask.execute(new String[] { spec.name });
		}
		else
		{
			this.postMessage(new ForceResult(true));
		}
	}

	@Override
	public final void onShutdown() {
		this.route(new StatusEvent(this.result));
	}

	@Override
	public final void onAbort(Message message) {
		TechnologyState technologyState;
		// Only ForceResult messages are acted on; any other message passed here is ignored.
		if (message instanceof ForceResult) {
			// A true flag means forcing succeeded, was not needed, or was skipped. The job
			// announces the connection and tries to spawn the child for the spec's group.
			if (((ForceResult) message).wifiFlag) {
				NamedSpec namedSpec = (NamedSpec) spec;
				route(new ConnectionEvent(namedSpec));
				// If spawnChild returns true, a TechnologyState is routed and the job waits for
				// the child callbacks. If it returns false, a ResultEvent is routed with the
				// current result, which may still be null, and finished is not set.
				if (spawnChild(namedSpec.group)) {
					technologyState = new TechnologyState(namedSpec);
					this.route(technologyState);
				} else {
					JobStatus status = this.result;
					this.route(new ResultEvent(status));
				}
			} else {
				// A false flag ends the job with UnknownError. showStatus does not store it in
				// result, so onShutdown still routes whatever result holds.
				this.showStatus(JobStatus.UnknownError);
				this.notifyDone();
			}
		}
	}

	@Override
	public final void onChildDone() {
		// Only sets the inherited cancelled flag; the final status is decided in onChildStopped.
		this.cancelled = true;
	}

	@Override
	public final void onChildMessage(Message message) {
		this.route(message);
	}

	@Override
	public final void onChildStopped() {
		this.route(new Box(Float.valueOf(1.0f), Float.valueOf(1.0f), Float.valueOf(1.0f)));
		// Ok is chosen only when none of the inherited failed, stopped or paused flags is set and
		// no status was chosen earlier. The next check falls back to UnknownError, for example
		// when paused is true and result is still null.
		if (!this.failed && !this.stopped && !this.paused && this.result == null) {
			this.result = JobStatus.Ok;
		}
		if (this.result == null) {
			this.result = JobStatus.UnknownError;
		}
		// On a second call, showStatus routes no second ResultEvent, but notifyDone is still
		// called again.
		this.showStatus(this.result);
		this.notifyDone();
	}

	@Override
	public final void onParentMessage(Message message) {
		// A ResetMessage ends this job at once through notifyDone without reaching the child.
		if (message instanceof ResetMessage)
			this.notifyDone();
		else
			this.sendToChild(message);
	}

	@Override
	public final void onActivate() {
		// onActivate and onResume both cancel the check and record JobDurationExceeded if no
		// status was set yet.
		this.initialize();
		if (this.result == null) {
			JobStatus jobStatus = JobStatus.JobDurationExceeded;
			this.result = jobStatus;
		}
	}

	@Override
	public final void onResume() {
		this.initialize();
		if (this.result == null) {
			JobStatus jobStatus = JobStatus.JobDurationExceeded;
			this.result = jobStatus;
		}
	}

	/**
	 * Routes the status as a ResultEvent at most once per start. It also cancels a running check,
	 * but it does not store the status in result.
	 */
	private void showStatus(JobStatus status) {
		if (!this.finished) {
			this.initialize();
			this.finished = true;
			this.route(new ResultEvent(status));
		}
	}

	/**
	 * cancel(true) interrupts the worker thread, so the sleeps in the check catch
	 * InterruptedException and return false. Android does not call onPostExecute for a cancelled
	 * AsyncTask, so no ForceResult follows.
	 */
	private void initialize() {
		if (this.pdpCheckTask != null) {
			this.pdpCheckTask.cancel(true);
			this.pdpCheckTask = null;
		}
	}

	/**
	 * Carries the Boolean outcome of the technology check. wifiFlag holds that outcome as given,
	 * whatever network is in use.
	 */
	private final class ForceResult
	extends Message {
		boolean wifiFlag;

		public ForceResult(boolean wifi) {
			this.wifiFlag = wifi;
		}
	}

	/**
	 * Runs forceTechnology off the main thread and hands its result back on the main thread
	 * through onPostExecute.
	 */
	private final class PdpCheckTask
	extends AsyncTask<String, Void, Boolean> {

		/**
		 * Returns false for a null or empty array, an unknown technology, a mode that FilterHolder
		 * rejects, an interruption, or no match after 26 checks. Returns true for a null
		 * technology, when the device is on WiFi, or once the wait loop ends.
		 */
		private Boolean forceTechnology(String ... array) {
			NetworkGeneration networkGeneration;
			boolean done = true;
			if (array != null && array.length != 0) {
				String technology = array[0];
				if (technology != null) {
					int networkMode;
					int noMode = 0;
					networkGeneration = null;
					// Upper-casing lets "4g" and "auto" match. Each known name maps to a mode
					// code, and every name except AUTO also sets a target generation; AUTO leaves
					// the target null.
					if (technology.toUpperCase(Locale.getDefault()).equals("2G")) {
						int mode = 1;
						NetworkGeneration generation = NetworkGeneration._2g;
						networkMode = mode;
						networkGeneration = generation;
					} else if (technology.toUpperCase(Locale.getDefault()).equals("3G")) {
						int mode = 2;
						NetworkGeneration generation = NetworkGeneration._3g;
						networkMode = mode;
						networkGeneration = generation;
					} else if (technology.toUpperCase(Locale.getDefault()).equals("4G")) {
						int mode = 11;
						NetworkGeneration generation = NetworkGeneration._4g;
						networkMode = mode;
						networkGeneration = generation;
					} else if (technology.toUpperCase(Locale.getDefault()).equals("AUTO")) {
						int mode = 9;
						networkMode = mode;
					} else {
						// Any other name keeps mode 0, which is rejected below only when the
						// device is not on WiFi.
						networkMode = noMode;
					}
					ConnectivityType connectionType = RatForcingJob.this.logger.connectivityHelper.getConnectionType();
					// On WiFi nothing is forced, and the check reports true.
					if (connectionType == ConnectivityType.Wifi) {
						this.log("Will not force technology as the device is on WiFi");
						return done;
					} else {
						ConnectivityType currentConnectionType;
						if (networkMode == 0) {
							this.log("Error. Unknown Technology");
							return false;
						} else {
							this.log(new StringBuilder("Setting technology : ").append(technology).append(" ... ").toString());
							FilterHolder filterHolder = FilterHolder.getInstance();
							// A refused mode aborts with false before any waiting.
							boolean filterStatus = filterHolder.isAllowed(networkMode);
							if (!filterStatus) {
								this.log(new StringBuilder("Aborting job. Could not force the technology to ").append(technology).toString());
								return false;
							} else {
								try {
									// Waits five seconds before polling the radio state; an
									// interrupt here, such as from initialize(), aborts with
									// false.
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									this.log("Rat forcing was interrupted.");
									return false;
								}
								this.log("Starting a FWO test to check the PDP");
								// count starts at 25 and drops by one per failed check, so
								// tryNumber = 26 - count runs 1, 2, … 26. The check that finds
								// count at 0 is the 26th, and it aborts.
								int count = -1+26;

								// If the device switches to WiFi while waiting, the loop ends
								// without a ping, and the method then returns true.
								while (RatForcingJob.this.logger.connectivityHelper.getConnectionType() != ConnectivityType.Wifi) {
									int negativeCount = -count;
									int tryNumber = negativeCount + 26;
									this.log(new StringBuilder("Awaiting for PDP changed - try: ").append(tryNumber).append(" of 26").toString());
									NetworkGeneration currentGeneration = RatForcingJob.this.logger.connectivityHelper.getNetworkGeneration();
									currentConnectionType = RatForcingJob.this.logger.connectivityHelper.getConnectionType();

									{
										StringBuilder stringBuilder = new StringBuilder("Checking RAT [").append(currentGeneration.toString()).append(" -> ");
										String targetText = networkGeneration == null ? "null" : networkGeneration.toString();
										StringBuilder stringBuilder2 = stringBuilder.append(targetText).append("] and Connectivity: ");
										String connectionText = currentConnectionType == null ? "null" : currentConnectionType.toString();
										String message = stringBuilder2.append(connectionText).toString();
										this.log(message);
									}

									// Reads as ((target set or current outside 2G/3G/4G) and
									// current differs from target) or connection not Mobile.
									// Example: with target 4G, a current 3G on Mobile keeps
									// waiting, while 4G on Mobile goes on to the ping. With AUTO
									// the target is null, so any of 2G, 3G or 4G on Mobile is
									// accepted.
									if ((networkGeneration != null || currentGeneration != NetworkGeneration._2g && currentGeneration != NetworkGeneration._3g && currentGeneration != NetworkGeneration._4g) && networkGeneration != currentGeneration || currentConnectionType != ConnectivityType.Mobile)
									{
										try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											this.log("Rat forcing was interrupted.");
											return false;
										}

										// Checked after the sleep, so the last failed try still
										// costs one second before returning false.
										if (count <= 0) {
											this.log("Aborting Job. Not possible to get PDP.");
											return false;
										}
										--count;
										continue;
									}

									// The probe's outcome is only logged. Both branches below
									// leave the loop, so the method returns true either way.
									boolean success = this.pingGoogle();

									{
										StringBuilder stringBuilder = new StringBuilder("Try number: ").append(tryNumber);
										if (success) {
											String suffix = " has finished successfully";
											String message = stringBuilder.append(suffix).toString();
											this.log(message);
											break;
										}

										String suffix = " has failed";
										String message = stringBuilder.append(suffix).toString();
										this.log(message);
										break;
									}
								}
							}
						}

						return true;
					}

				}
				return done;
			}
			return false;
		}

		/**
		 * Each log line goes up the routing chain as a StringMessage and also to the logger with a
		 * fixed prefix.
		 */
		private void log(String message) {
			RatForcingJob.this.route(new StringMessage(message));
			RatForcingJob.this.logger.log(new StringBuilder("[#CycleJobTask->RatForcingTask]: ").append(message).toString());
		}

		/** 
		* Check if Google.com is reachable with a "HEAD" request, trying up to ten times
		* @return boolean : True if it can be reached. False if it cannot be reached 
		*/
		private boolean pingGoogle() {
		  // Each attempt opens a fresh connection. A success returns at once; an exception is
		  // logged and followed by a one-second pause, so ten failures take about ten seconds plus
		  // connection time.
		  int nRetry = 0;
		  HttpURLConnection urlc;
		  while (nRetry < 10) {
			  try {
			                          // HEAD google page
		                          URL url = new URL(NxConfig.InternetCheckUrl);
		                          urlc = (HttpURLConnection) url.openConnection();
		                          urlc.setUseCaches(false);
		                          urlc.setRequestProperty("connection",
		                                          "close");
		                          urlc.setDoInput(true);
		                          urlc.setDoOutput(false);
		                          urlc.setRequestMethod("HEAD"); 				// Using Head method

		                          // A connection that opens without throwing counts as reachable.
		                          // The status code is not read, and a content length of -1 is
		                          // logged as unknown.
		                          urlc.connect();
		                          int contentLength = urlc
		                                          .getContentLength();
		                          this.log("GET content length: "
		                                          + (contentLength != -1 ? contentLength : " is unknown"));
		                          urlc.disconnect();
			          return true;
			  } catch (Exception e) {			                                  
			          this.log("Error in HEAD method: " + e.toString());
			  }
			  nRetry++;
			  // Wait one second before the next try.
			  try {
				  Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupt during the pause, such as from initialize(), ends the probe
					// with false.
					this.log("Rat forcing was interrupted.");
					return false;
				}
		  }
		  return false;
		}
		

		@Override
		protected final Boolean doInBackground(String... objectArray) {
			return this.forceTechnology(objectArray);
		}

		@Override
		protected final void onPostExecute(Boolean success) {
			// A null result is treated as failure.
			if (success != null) {
				ForceResult forceResult = new ForceResult(success);
				RatForcingJob.this.postMessage(forceResult);
			} else {
				ForceResult forceResult = new ForceResult(false);
				RatForcingJob.this.postMessage(forceResult);
			}
		}

	}

	/**
	 * Routed just before the child is spawned, carrying the spec that named the technology.
	 */
	public static final class ConnectionEvent
	extends Message {

		public NamedSpec namedSpec;

		public ConnectionEvent(NamedSpec spec) {
			this.namedSpec = spec;
		}
	}

	/**
	 * Carries the status routed by showStatus, or the current result when spawning the child
	 * fails.
	 */
	public static final class ResultEvent
	extends Message {
		public JobStatus status;

		public ResultEvent(JobStatus status) {
			this.status = status;
		}
	}

	/**
	 * Routed by onShutdown with result, which can be null if no callback set it.
	 */
	public final static class StatusEvent
	extends Message {

		public JobStatus status;

		public StatusEvent(JobStatus status) {
			this.status = status;
		}
	}

	/**
	 * Routed after a successful spawn. The private constructor means only this job creates one,
	 * and fromTech and toTech keep their initial -1 here.
	 */
	public static final class TechnologyState
	extends Message {
		public NamedSpec namedSpec;
		public int fromTech = -1;
		public int toTech = -1;

		private TechnologyState(NamedSpec namedSpec) {
			this.namedSpec = namedSpec;
		}
	}

}
