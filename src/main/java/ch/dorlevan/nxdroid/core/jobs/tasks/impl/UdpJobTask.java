/*
 * Runs a UDP measurement through a native bridge on a worker thread and reports one final result.
 * The first handleTimeout call resets jobData and starts the worker, and later calls route native
 * progress as an Extent until the run is cancelled. The worker posts UdpResultEvent snapshots that
 * onAbort copies into jobData, and the finished event triggers reportResult. terminate, called
 * from onFlagChanged, onActivate and onResume, stops a native test that is still running, marks
 * the worker cancelled and reports with its own status. reportResult is synchronized and guarded
 * by resultReported, so only the first report routes a result and calls notifyDone.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.impl;

import ch.dorlevan.nxdroid.core.jobs.JobExecutorAgent;
import ch.dorlevan.nxdroid.core.jobs.JobTask;
import ch.dorlevan.nxdroid.core.jobs.base.Message;
import ch.dorlevan.nxdroid.core.jobs.specs.UdpTask2;
import ch.dorlevan.nxdroid.core.jobs.tasks.base.range.Extent;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.udp.UdpClientConfiguration;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.udp.UdpJniBridge;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.udp.UdpStatistics;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.Measurement;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.MeasurementSnapshot;
import ch.dorlevan.nxdroid.core.model.TaskStatus;

public final class UdpJobTask extends JobTask {

	/**
	 * Stays null until the first handleTimeout call, and once set it switches handleTimeout to
	 * polling progress; no code here sets it back to null.
	 */
	private UdpWorkThread udpThread;
	private final class UdpWorkThread extends Thread {

		/**
		 * Guarded by lock; terminate sets it so that the worker skips its final full-progress
		 * route and handleTimeout stops polling.
		 */
		boolean cancelled = false;
		final Object lock = new Object();
		/**
		 * Native handle from Init, where a negative value means there is no connection; terminate
		 * and handleTimeout read it from other threads.
		 */
		int handle;
		Measurement result;

		int numPackets = ((UdpTask2) spec).numberPackets;

		UdpWorkThread() {
			super();
			setName("UdpWork Thread");
		}

		@Override public final void run() {

			// The status starts as UnknownError, so the initial event carries a failure status
			// until the test sets Ok.
			result = jobData.copy();
			result.setInitTimestamp(System.currentTimeMillis());
			result.setStatus(TaskStatus.UnknownError);
			postMessage(new UdpResultEvent(result.snapshot(), false));

			// --- udp
			logMessage("Starting udp");
			udpTest((UdpTask2) spec, result);
			logMessage("udp ended");
			result.setTimestamp(System.currentTimeMillis());

			// Holding lock makes the cancel check atomic with terminate setting the flag; the
			// finished event is still posted after cancellation, but reportResult then ignores it
			// because terminate has already reported.
			synchronized (lock) {
				if (!cancelled) route(new Extent(1f));
				postMessage(new UdpResultEvent(result.snapshot(), true));
			}
		}

		/**
		 * Runs the native UDP test and stores the statistics and the
		 * resulting status in the given measurement.
		 */
		private void udpTest(UdpTask2 task, Measurement network) {
			// Only a return code of 0 turns this into Ok; a failed Init or any exception from
			// loading or the native calls leaves UnknownError.
			network.setStatus(TaskStatus.UnknownError);
			try {
				UdpJniBridge.loadNativeLibrary();

				UdpClientConfiguration clientConfig = new UdpClientConfiguration();
				clientConfig.pHostName = task.hostName;
				// Narrowing to short wraps values above 32767, so 40000 becomes -25536.
				clientConfig.port = task.port.shortValue();
				clientConfig.numPackets = task.numberPackets;
				clientConfig.packetInterval = task.packetInterval;
				clientConfig.packetSize = task.packetSize;
				clientConfig.packetTimeout = task.packetTimeout;

				// A negative handle means Init failed, so stats are never read and the status
				// stays UnknownError.
				handle = UdpJniBridge.Init(clientConfig);
				if (handle >= 0) {
					UdpStatistics stats = new UdpStatistics();
					// Blocks until the native test ends, filling stats in place.
					int retCode = UdpJniBridge.ManageConnections(handle, stats);
					network.setPacketsSent(stats.packetsSent);
					network.setPacketsCorrect(stats.packetsCorrect);
					network.setPacketsDiscarded(stats.packetsDiscarded);
					// The generic value and ratio slots hold these statistics; reportResult logs
					// them under the same meanings, for example valueF as lost packets.
					network.setValueF(stats.packetsLost);
					network.setValueG(stats.serverReadPackets);
					network.setValueH(stats.serverDuplicatedPackets);
					network.setValueI(stats.serverLostPackets);
					network.setValueJ(stats.serverTotalReadPackets);
					network.setValueK(stats.clientDuplicatedPackets);
					network.setValueR(stats.clientLostPackets);
					network.setValueS(stats.clientReadPackets);
					network.setValueT(stats.clientTotalReadPackets);
					network.setLatencyAvg((double) stats.avgTime);
					network.setRatioB((double) stats.minTime);
					network.setRatioC((double) stats.maxTime);
					network.setRatioD((double) stats.jitter);
					network.setRatioE((double) stats.packetLoss);
					if (retCode == 0) {
						network.setStatus(TaskStatus.Ok);
					} else {
						logMessage("Unknown Error " + retCode);
						network.setStatus(TaskStatus.UnknownError);
					}

				} else {
					logMessage("Error retrieving stats: " + handle);
				}
				// After reset, handleTimeout reports progress 0 and skips the native progress
				// call.
				handle = -1;

			} catch (Exception e) {
				logException("Unknown Error", e);
			}
		}
	}

	MeasurementSnapshot jobData;
	private boolean resultReported;

	public UdpJobTask(JobExecutorAgent context) {
		super(context);
	}

	private void terminate(TaskStatus state) {
		if (udpThread != null) {
			// Progress below 1.0 counts as still running; otherwise terminate does nothing and the
			// worker's finished event produces the report.
			if (UdpJniBridge.GetProgress(udpThread.handle) < 1.0f) {

				// if this is true, the test is still running

				// cancel thread
				UdpWorkThread udpThreadTmp = udpThread;
				// Ends the native connection so that the blocked ManageConnections call in the
				// worker can return.
				UdpJniBridge.TerminateConnection(udpThreadTmp.handle);
				synchronized (udpThreadTmp.lock) {
					udpThreadTmp.cancelled = true;
				}

				// write result
				reportResult(state);
			}
		}
	}

	/**
	 * Carries a snapshot and a finished flag from the worker thread to onAbort.
	 */
	private final class UdpResultEvent extends Message {

		boolean finished = false;
		MeasurementSnapshot result = null;

		UdpResultEvent(MeasurementSnapshot tmpResult, boolean b) {
			this.result = tmpResult;
			this.finished = b;
		}
	}

	private void logMessage(String msg) {
		logger.log("[#UdpJobTask]: " + msg);
	}

	private void logException(String msg, Exception e) {
		logger.logException("[#UdpJobTask]: " + msg, e);
	}

	/**
	 * Copies jobData, attaches the spec, fills missing timestamps with the current time, sets the
	 * status and routes the snapshot, all at most once per run.
	 */
	private synchronized void reportResult(TaskStatus status) {
		if (!resultReported) {

			Measurement tmpJob = jobData.copy();
			tmpJob.setSpec(spec);

			// If terminate reports before the worker has posted any event, jobData is still the
			// empty snapshot from handleTimeout, so both timestamps are null here.
			if (tmpJob.initTimestamp == null)
				tmpJob.setInitTimestamp(System.currentTimeMillis());
			if (tmpJob.timestamp == null)
				tmpJob.setTimestamp(System.currentTimeMillis());
			tmpJob.setStatus(status);

			jobData = tmpJob.snapshot();
			resultReported = true;
			route(jobData);
			logMessage("--- UDP END ---");
			logMessage("--- mInitTimestamp: " + jobData.initTimestamp);
			logMessage("--- mCurrentTimestamp: " + jobData.timestamp);
			// Both values are System.currentTimeMillis readings, so this is the duration in
			// milliseconds.
			logMessage("--- duration: " + (jobData.timestamp - jobData.initTimestamp));
			logMessage("--- Time: [" + jobData.ratioB + "; " + jobData.ratioC
					+ "]");
			logMessage("--- AvgTime: " + jobData.latencyAvg);
			logMessage("--- Packets sent:" + jobData.packetsSent + ", lost: "
					+ jobData.valueF + ", correct: "
					+ jobData.packetsCorrect + ", discarded: "
					+ jobData.packetsDiscarded);
			logMessage("--- Client" + "  read:" + jobData.valueS
					+ ", lost: " + jobData.valueR + ", duplicate: "
					+ jobData.valueK + ", total: "
					+ jobData.valueT);
			logMessage("--- Server" + "  read:" + jobData.valueG
					+ ", lost: " + jobData.valueI + ", duplicate: "
					+ jobData.valueH + ", total: "
					+ jobData.valueJ);
			logMessage("--- Jitter: " + jobData.ratioD);
			logMessage("--- mAccessStatus: " + jobData.status);
			notifyDone();
		}
	}

	// HANDLER /////////////////////////////////////////////////////////////

	@Override public final void handleTimeout(int localID) {

		// start new UDP thread...
		if (udpThread == null) {

			logMessage("--- UDP START ---");
			// Gives each run a fresh snapshot and allows a new report.
			jobData = new MeasurementSnapshot();
			resultReported = false;
			udpThread = new UdpWorkThread();
			udpThread.start();
		} else {
			UdpWorkThread uThread = udpThread;
			// get percentage
			synchronized (uThread.lock) {
				if (uThread.cancelled) return;
			}
			// Before Init and after the test the handle is negative, so progress reads as 0.
			float percent = uThread.handle >= 0 ? UdpJniBridge
					.GetProgress(uThread.handle) : 0.0f;

			// notify listeners
			route(new Extent(percent));
		}
	}

	// FLAG CHANGED OVERRIDE ////////////////////////////////////////////

	@Override public final void onFlagChanged(boolean enabled) {
		// An enabled flag means the user cancelled; a disabled one reports UnknownError.
		terminate(enabled ? TaskStatus.CancelledUser
				: TaskStatus.UnknownError);
	}

	// EVENTS //////////////////////////////////////////////////////////

	@Override public final void onStart() {}

	@Override public final void onShutdown() {}

	@Override public final void onAbort(Message mes) {

		if (mes instanceof UdpResultEvent) {
			// Each event replaces jobData, so a later terminate report keeps the worker's
			// timestamps and statistics but uses its own status.
			jobData = ((UdpResultEvent) mes).result;
			if (((UdpResultEvent) mes).finished) {
				reportResult(jobData.status);
			}
		}
	}

	@Override public final void onChildDone() {}

	@Override public final void onChildMessage(Message mes) {}

	@Override public final void onChildStopped() {}

	@Override public final void onParentMessage(Message mes) {}

	/**
	 * Both activate and resume end a test that is still running as a Timeout.
	 */
	@Override public final void onActivate() {
		terminate(TaskStatus.Timeout);
	}

	@Override public final void onResume() {
		terminate(TaskStatus.Timeout);
	}

}
