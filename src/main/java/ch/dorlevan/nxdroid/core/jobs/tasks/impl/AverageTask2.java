package ch.dorlevan.nxdroid.core.jobs.tasks.impl;

import ch.dorlevan.nxdroid.core.jobs.JobExecutorAgent;
import ch.dorlevan.nxdroid.core.jobs.JobTask;
import ch.dorlevan.nxdroid.core.jobs.base.Message;
import ch.dorlevan.nxdroid.core.jobs.specs.PingRepeatSpec;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.SmallParams;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.SmallParamsSnapshot;
import ch.dorlevan.nxdroid.core.model.TaskStatus;
import ch.dorlevan.util.Statistics;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects round-trip times from every child snapshot and, on shutdown, routes the last result
 * with the sample count and standard deviation.
 */
public final class AverageTask2 extends JobTask{
	SmallParams pingResult;
	List<Integer> values;
	
	public AverageTask2(JobExecutorAgent agent){
		super(agent);
	}
	
	@Override
	public final void handleTimeout(int id) {
		
		
	}
	
	@Override
	public final void onFlagChanged(boolean flag) {
		
		
	}
	
	@Override
	public final void onStart() {
		
		values = new ArrayList<Integer>();
		spawnChild(((PingRepeatSpec)spec).wrappedSpec);
		
	}
	
	@Override
	public final void onShutdown() {
		
		if(pingResult != null){
			
			// The spread is computed only from two or more samples; with fewer, the last result is
			// routed unchanged.
			if(values.size() >= 2){
				
				int result = (int)Math.round(Statistics.stdDev(values));
				
				pingResult.setGain(values.size());
				pingResult.setRate(result);
			}
			
			route(pingResult);
		}
		
	}
	
	@Override
	public final void onAbort(Message ev) {
		
		
	}
	
	@Override
	public final void onActivate() {
		
		
	}
	
	@Override
	public final void onResume() {
		
		
	}
	
	@Override
	public final void onParentMessage(Message msg) {

		sendToChild(msg);
		
	}

	@Override
	public final void onChildMessage(Message msg) {

		if(msg instanceof SmallParamsSnapshot){
			
			SmallParamsSnapshot result = (SmallParamsSnapshot)msg;
			
			Integer rtt = result.channels;

			if(result.source == TaskStatus.Ok){
				// Only successful snapshots with a positive rtt count as samples.
				if(rtt != null && rtt > 0){
					values.add(rtt);
				}
			}
			
			// Each snapshot replaces the held result and the previous one is routed first, so the
			// last result waits for onShutdown.
			if(pingResult != null){
				route(pingResult.snapshot());
			}

			pingResult = result.duplicate();
		} else {
			route(msg);
		}
	}
	
	@Override
	public final void onChildDone() {
		
		
	}
	
	@Override
	public final void onChildStopped() {
		
		if(failed || stopped || paused)
			return;
			
		notifyDone();
		
	}
	
}
