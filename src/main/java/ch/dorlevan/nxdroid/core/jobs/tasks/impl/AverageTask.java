package ch.dorlevan.nxdroid.core.jobs.tasks.impl;

import ch.dorlevan.util.Statistics;
import ch.dorlevan.nxdroid.core.jobs.JobExecutorAgent;
import ch.dorlevan.nxdroid.core.jobs.JobTask;
import ch.dorlevan.nxdroid.core.jobs.base.Message;
import ch.dorlevan.nxdroid.core.jobs.specs.ForwardingSpec;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.ListParams;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.ListParamsSnapshot;
import ch.dorlevan.nxdroid.core.model.TaskStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the loop of an HTTP task. Relays child results and, on shutdown, tags the last ListParams
 * with the count and spread of the collected transfer times.
 */
public final class AverageTask extends JobTask {

	List<Integer> samples;
	ListParams measurement;

	public AverageTask(JobExecutorAgent agent) {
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
		spawnChild(((ForwardingSpec)spec).spec);
	}

	@Override
	public final void onShutdown() {
		if (measurement != null) {
			// Fewer than two samples leave jitterRepetitions and jitter unset; jitter is the standard deviation
			// rounded half up.
			if (samples.size() >= 2) {
				int jitter = (int)Math.round(Statistics.stdDev(samples));
				measurement.setJitterRepetitions(samples.size());
				measurement.setJitter(jitter);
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
		if (message instanceof ListParamsSnapshot) {
			ListParamsSnapshot snapshot = (ListParamsSnapshot)message;
			Integer rate = snapshot.transferTime;
			// Only transfers that ended Ok with a positive duration count as samples.
			if (snapshot.transferStatus == TaskStatus.Ok && rate != null && rate > 0) {
				samples.add(rate);
			}

			// Each result is routed when the next one arrives; the last is held until onShutdown.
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
