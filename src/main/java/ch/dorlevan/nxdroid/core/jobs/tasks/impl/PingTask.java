package ch.dorlevan.nxdroid.core.jobs.tasks.impl;

import ch.dorlevan.nxdroid.core.jobs.JobExecutorAgent;
import ch.dorlevan.nxdroid.core.jobs.JobTask;
import ch.dorlevan.nxdroid.core.jobs.base.Message;
import ch.dorlevan.nxdroid.core.jobs.tasks.base.range.Extent;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.SmallParams;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.SmallParamsSnapshot;
import ch.dorlevan.nxdroid.core.jobs.util.ConnectivityHelper;
import ch.dorlevan.nxdroid.core.model.ConnectivityType;
import ch.dorlevan.nxdroid.core.model.TaskStatus;
import ch.dorlevan.ping.Pinger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * The ping runs on its own thread, started by the first timeout; the worker reports back through
 * PingStateEvents that arrive in onAbort.
 */
public final class PingTask extends JobTask {
	
	ch.dorlevan.nxdroid.core.jobs.specs.PingTask2 params;
	
	private Thread pingThread = null;
	private SmallParamsSnapshot pingRecord = new SmallParamsSnapshot();
	private boolean finished = false;
	private PingRunnable pingRunnable = new PingRunnable(); 
	
	public PingTask(JobExecutorAgent agent){
		super(agent);
	}

	
	/**
	 * Synchronized and guarded by finished, so only the first call routes a result; later
	 * timeouts, flag changes and the final worker event are ignored.
	 */
	private synchronized void finishPing(TaskStatus status) {
		if(!finished) {
			final SmallParams result = pingRecord.duplicate();
			
			result.setSpec(spec);
			
			if(result.initTimestamp == null){
				result.setInitTimestamp(System.currentTimeMillis());
			} else if(result.channels == null){
				if(status == TaskStatus.Timeout || status == TaskStatus.CancelledUser){
					if(result.startTime != null){
						int value = (int) (System.currentTimeMillis() - result.initTimestamp - result.startTime);
						result.setChannels(value);
					}
				}
			}
			
			result.setSource(status);
			pingRecord = result.snapshot();
			
			finished = true;
			
			route(pingRecord);
			
			logPing("--- PING END ---");
			logPing("--- mInitTimestamp: " + pingRecord.initTimestamp);
			logPing("--- mRtt: " + pingRecord.channels);
			logPing("--- mAccessStatus: " + pingRecord.source);
		}
	}

	@Override
	public final void handleTimeout(int id) {
		
		if(pingThread == null) {
			logPing("--- PING START ---");
			pingThread = new Thread(pingRunnable);
			pingThread.start();
		}
		
	}

	@Override
	public final void onFlagChanged(boolean flag) {

		// A true flag ends the ping as CancelledUser, a false flag as UnknownError.
		if(flag){
			finishPing(TaskStatus.CancelledUser);
		} else {
			finishPing(TaskStatus.UnknownError);
		}
	}

	@Override
	public final void onStart() {
		
		params = (ch.dorlevan.nxdroid.core.jobs.specs.PingTask2)spec;
		
	}

	@Override
	public final void onShutdown() {

		
	}

	@Override
	public final void onAbort(Message ev) {

		if(ev instanceof PingStateEvent) {
			
			PingStateEvent msg = (PingStateEvent)ev;
			// Each state event replaces the record, so finishPing always sees the latest worker
			// state.
			pingRecord = msg.result.snapshot();
			
			// Only the worker's last event has cancelled set; it finishes with the status the
			// worker recorded.
			if(msg.cancelled){
				finishPing(pingRecord.source);
				notifyDone();
			}
			
		} else {
			route(ev);
		}
		
	}

	@Override
	public final void onActivate() {

		// Both onActivate and onResume end the ping as Timeout unless it has already finished.
		finishPing(TaskStatus.Timeout);
		
	}

	@Override
	public final void onResume() {
		
		finishPing(TaskStatus.Timeout);
		
	}

	@Override
	public final void onParentMessage(Message msg) {
		
		
	}

	@Override
	public final void onChildMessage(Message msg) {
		
		
	}

	@Override
	public final void onChildDone() {
		
		
	}

	@Override
	public final void onChildStopped() {
		
		
	}
	
	private final class PingRunnable implements Runnable {
		
		private Pinger pinger = new Pinger(logger.agent);
		/**
		 * The worker's own record, separate from the task's; only snapshots pass to the task
		 * thread through postMessage.
		 */
		private SmallParams pingRecord = new SmallParams();
		private boolean pingAllowed = true;
		private byte[] buffer = new byte[8192];
		
		/**
		 * Turns the thread's interrupt flag into an exception, so the catch blocks below decide
		 * the status.
		 */
		private static void checkInterrupted() throws InterruptedException {
			if(Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
		}
		
		@Override
		public final void run() {
			
			if(pinger == null) 
				return;
			
			pingRecord.setInitTimestamp(System.currentTimeMillis());
			postMessage(new PingStateEvent(pingRecord.snapshot(), false));
			
			String url = PingTask.this.params.httpGetUrl;
			
			// on 3G the radio is warmed up with an HTTP GET before pinging
			if(!failed && !stopped && url != null && !url.isEmpty()){
				if(logger.connectivityHelper.getConnectionType() != ConnectivityType.Wifi){
					if(logger.connectivityHelper.getNetworkGeneration() == ConnectivityHelper.NetworkGeneration._3g){
						try {
							
							logPing("Starting HS Ping GET");
	
							// Set false during the warm-up and back to true only after it
							// completes; any exception leaves it false, so the ping is skipped
							// with status Invalidate.
							pingAllowed = false;
							HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
							c.setUseCaches(false);
							c.setRequestProperty("connection", "close");
							c.setDoInput(true);
							c.setDoOutput(false);
							c.setRequestMethod("GET");
	
							checkInterrupted();
							c.connect();
							
							logPing("DNS resolved to: "+url);
							logPing("GET content length: "+c.getContentLength());
						 	InputStream in = c.getInputStream();
						 	// Drains and discards the response body; the loop stops at end of
						 	// stream.
						 	while (in.read(buffer, 0, 8192) > 0) {
						 		
						 	}
						 	in.close();
						 	c.disconnect();
						 	
						 	checkInterrupted();
						 	pingAllowed = true;
						 	
						 	logPing("HS Ping GET Ended");
						 	
					 	} catch(MalformedURLException e){
					 		logPing("Malformed URL in Warm up get.");
							pingRecord.setSource(TaskStatus.Invalidate);
					 	} catch(ProtocolException e){
					 		logPing("ProtocolException in Warm up get");
							pingRecord.setSource(TaskStatus.Invalidate);
					 	} catch(IOException e){
					 		logPing("IOException in Warm up get.");
							pingRecord.setSource(TaskStatus.Invalidate);
					 	} catch(InterruptedException e){
					 		logPing("Warm Up get interrupted");
							pingRecord.setSource(TaskStatus.Invalidate);
					 	}
						
						postMessage(new PingStateEvent(pingRecord.snapshot(), false));
					}
				}
			}
			
			if(pingAllowed && !failed && !stopped){
				
				logPing("Starting ping");
				
				// Preset so that an interruption, which sets no status, leaves UnknownError.
				pingRecord.setSource(TaskStatus.UnknownError);
				
				try {
					
					pingRecord.setStartTime(System.currentTimeMillis() - pingRecord.initTimestamp);
					
					postMessage(new PingStateEvent(pingRecord.snapshot(), false));
					
					pinger.startPing(PingTask.this.params.packetSize, PingTask.this.params.hostName);
					
					checkInterrupted();
						
					int result = pinger.awaitResult();
					
					checkInterrupted();
					
					// A positive result is a success stored in channels; zero or negative counts
					// as Timeout.
					if(result > 0){
						pingRecord.setSource(TaskStatus.Ok);
						pingRecord.setChannels(result);
					} else {
						pingRecord.setSource(TaskStatus.Timeout);
					}
					
					checkInterrupted();
				} catch (UnknownHostException e) {
					logPing("Ping Failed: Host unrecheable");
					pingRecord.setSource(TaskStatus.UnknownError);
					postMessage(new PingStateEvent(pingRecord.snapshot(), false));
				} catch (IOException e) {
					logger.logException("[#PingJobTask]: " + "Ping Command not available", e);
					pingRecord.setSource(TaskStatus.UnknownError);
			    	postMessage(new PingStateEvent(pingRecord.snapshot(), false));
			    } catch (InterruptedException e) {
			    	logPing("Ping task interrupted");
				} catch (Exception e) {
					logger.logException("[#PingJobTask]: " + "Unknown Error", e);
					pingRecord.setSource(TaskStatus.UnknownError);
			    	postMessage(new PingStateEvent(pingRecord.snapshot(), false));
			    }
				
				logPing("ping ended");
			}
			
			// Always posted, even when the ping was skipped, so onAbort receives a final event
			// that finishes the ping and the task.
			postMessage(new Extent(1.0f));
	    	postMessage(new PingStateEvent(pingRecord.snapshot(), true));
		}
	}
	
	private final class PingStateEvent extends Message {
		public boolean cancelled = false;
		public SmallParamsSnapshot result = null;
		
		public PingStateEvent(SmallParamsSnapshot result, boolean cancelled) {
			this.result = result;
			this.cancelled = cancelled;
		}
	}

	
	private void logPing(String text) {	
		logger.log("[#PingJobTask]: " + text); 
	}
	
}
