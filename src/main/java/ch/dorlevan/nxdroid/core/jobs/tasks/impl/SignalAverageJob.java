/*
 * Wraps a child job and collects the positive rate values from each successful ValueParamsSnapshot
 * it reports. Each new snapshot is held back: the previous one is routed when the next arrives,
 * and the last one is routed in onShutdown. At shutdown, with at least two samples, its offset is
 * set to the sample count and its gain to the rounded standard deviation. Other child messages go
 * up, parent messages go to the child, and the child stopping ends this job.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.impl;

import ch.dorlevan.util.Statistics;
import ch.dorlevan.nxdroid.core.jobs.JobExecutorAgent;
import ch.dorlevan.nxdroid.core.jobs.JobTask;
import ch.dorlevan.nxdroid.core.jobs.base.Message;
import ch.dorlevan.nxdroid.core.jobs.specs.WrapperSpec;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.ValueParams;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.ValueParamsSnapshot;
import ch.dorlevan.nxdroid.core.model.TaskStatus;

import java.util.ArrayList;
import java.util.List;

public final class SignalAverageJob extends JobTask {

	/**
	 * Reset in onStart and filled by onChildMessage; onShutdown reads it, so onStart must run
	 * first.
	 */
	List<Integer> samples;
	/**
	 * Copy of the latest child snapshot, held until a newer one arrives or shutdown; it stays null
	 * until the first snapshot.
	 */
	ValueParams measurement;

	public SignalAverageJob(JobExecutorAgent agent) {
		super(agent);
	}

	@Override
	public final void handleTimeout(int what) {

	}

	@Override
	public final void onFlagChanged(boolean active) {

	}

	@Override
	public final void onStart() {
		samples = new ArrayList<Integer>();
		// The spec must be a WrapperSpec, and its inner spec drives the child.
		spawnChild(((WrapperSpec)spec).spec);
	}

	@Override
	public final void onShutdown() {
		if (measurement != null) {
			// With zero or one sample, the measurement is routed without setting offset or gain.
			if (samples.size() >= 2) {
				double stddev = Statistics.stdDev(samples);
				int gain = (int)Math.round(stddev);
				measurement.setOffset(samples.size());
				measurement.setGain(gain);
			}

			route(measurement);
		}
	}

	@Override
	public final void onAbort(Message message) {

	}

	@Override
	public final void onChildDone() {

	}

	@Override
	public final void onChildMessage(Message message) {

		// Store measurements.
		if (message instanceof ValueParamsSnapshot) {
			ValueParamsSnapshot snapshot = (ValueParamsSnapshot)message;
			Integer rate = snapshot.rate;
			// Only snapshots with target Ok and a positive rate count as samples, yet every
			// snapshot replaces measurement.
			if (snapshot.target == TaskStatus.Ok && rate != null && rate > 0) {
				samples.add(rate);
			}

			if (measurement != null) {
				route(measurement.snapshot());
			}
			measurement = snapshot.duplicate();
		} else {
			route(message);
		}
	}

	@Override
	public final void onChildStopped() {

		notifyDone();
	}

	@Override
	public final void onParentMessage(Message message) {
		sendToChild(message);
	}

	@Override
	public final void onActivate() {

	}

	@Override
	public final void onResume() {

	}

}
