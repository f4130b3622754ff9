/*
 * Runs one child task built from the wrapped spec and passes its messages upward. Each signal
 * measurement is held back by one step. At shutdown the last one can then carry jitter: the
 * rounded standard deviation of the successful, positive transfer durations.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.impl;

import ch.dorlevan.nxdroid.core.jobs.JobExecutorAgent;
import ch.dorlevan.nxdroid.core.jobs.JobTask;
import ch.dorlevan.nxdroid.core.jobs.base.Message;
import ch.dorlevan.nxdroid.core.jobs.specs.DelegatingSpec;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.SignalMeasurement;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.SignalMeasurementSnapshot;
import ch.dorlevan.nxdroid.core.model.TaskStatus;
import ch.dorlevan.util.Statistics;

import java.util.ArrayList;
import java.util.List;

public final class LatencyAverageTask extends JobTask {
	
	/**
	 * Most recent child measurement, routed only when the next one arrives or at shutdown.
	 */
	SignalMeasurement measurement;
	/**
	 * Created in onStart before the child is spawned.
	 */
	List<Integer> samples;
	
	public LatencyAverageTask(final JobExecutorAgent agent) {
		super(agent);
	}
	
	@Override
	public final void handleTimeout(final int timeout) {
		
	}
	
	@Override
	public final void onAbort(final Message msg) {
		
	}
	
	@Override
	public final void onActivate() {
		
	}
	
	@Override
	public final void onChildMessage(Message msg) {

		if (msg instanceof SignalMeasurementSnapshot) {
			SignalMeasurementSnapshot snapshot = (SignalMeasurementSnapshot)msg;
			Integer latency = snapshot.transferDuration;
			// Failed, missing or non-positive durations stay out of the jitter samples, but the
			// measurement itself is still forwarded.
			if (snapshot.transferStatus == TaskStatus.Ok && latency != null && latency > 0) {
				samples.add(latency);
			}
			// Routes the previous measurement; the current copy waits so that shutdown can attach
			// jitter to it.
			if (measurement != null) {
				route(measurement.snapshot());
			}
			measurement = snapshot.copy();
		} else {
			route(msg);
		}
	}

	@Override
	public final void onChildDone() {
		
	}

	@Override
	public final void onParentMessage(Message msg) {
		sendToChild(msg);
	}

	@Override
	public final void onStart() {
		samples = new ArrayList<Integer>();
		spawnChild(((DelegatingSpec)spec).inner);
	}

	@Override
	public final void onFlagChanged(boolean currentStatus) {
	}

	@Override
	public final void onResume() {
		
	}

	@Override
	public final void onShutdown() {
		if (measurement != null) {
			// Jitter needs at least two samples; with fewer, the last measurement is routed
			// without it.
			if (samples.size() >= 2) {
				int stdev = (int)Math.round(Statistics.stdDev(samples));
				measurement.setJitterRepetitions(samples.size());
				measurement.setJitter(stdev);
			}
			route(measurement);
		}
	}

	@Override
	public final void onChildStopped() {
		// The task completes when the child stops, not in onChildDone.
		notifyDone();
	}
	
}
