package ch.dorlevan.nxdroid.core.jobs.tasks.impl;

import ch.dorlevan.nxdroid.core.jobs.JobExecutorAgent;
import ch.dorlevan.nxdroid.core.jobs.JobTask;
import ch.dorlevan.nxdroid.core.jobs.base.Message;
import ch.dorlevan.nxdroid.core.jobs.specs.TestSpec;
import ch.dorlevan.nxdroid.core.jobs.tasks.base.range.SizedBox;
import ch.dorlevan.nxdroid.core.model.JobStatus;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.License2;

/**
 * Root task: reports zero progress and a PingEvent, then runs the loop spec; on shutdown it
 * reports full progress and a CompleteEvent.
 */
public final class StartTask extends JobTask {
	
	/**
	 * Static, so it is shared by every StartTask: it holds the status of the last ResultEvent seen
	 * by any instance, and stays null until one arrives. getJobStatus() returns it.
	 */
	private static JobStatus sessionResult = null;
	
	public License2 endpoint;
	public JobTrigger pingConfig;
	
	public static JobStatus getJobStatus() {
		
		return sessionResult;
		
	}
	public StartTask(JobExecutorAgent agent){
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
		
		this.cancelled = true;
		
		TestSpec data = (TestSpec)spec;
		route(new SizedBox(0.0f, 0.0f, 0.0f, 0.0f));
		route(new PingEvent(endpoint, pingConfig, data));
		
		logger.log("--- START JOB: "+data.testName);
		
		spawnChild(data.loopSpec);
		
	}
	
	@Override
	public final void onShutdown() {
		
		route(new SizedBox(1.0f, 1.0f, 1.0f, 1.0f));
		route(new CompleteEvent((TestSpec)spec));
		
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
		
		
	}

	@Override
	public final void onChildMessage(Message msg) {
		
		if(msg instanceof RatForcingJob.ResultEvent){
			RatForcingJob.ResultEvent value = (RatForcingJob.ResultEvent) msg;
			StartTask.sessionResult = value.status;
		}
		
		route(msg);
		
	}
	
	@Override
	public final void onChildDone() {
		
		// A normal child finish only routes a PauseEvent; notifyDone is called only from
		// onChildStopped.
		route(new PauseEvent((TestSpec)spec));
		
	}
	
	@Override
	public final void onChildStopped() {
		
		route(new StopEvent((TestSpec)spec));
		notifyDone();
		
	}
	
	/**
	 * Base for the events below, each carrying the TestSpec of this job.
	 */
	private static class JobDataHolder extends Message {
		
		private final TestSpec jobData;
		
		public JobDataHolder(TestSpec data) { jobData = data; }
		
		public TestSpec getMainSpec(){ return jobData; }
	}
	
	public static final class PauseEvent extends JobDataHolder {
		
		public PauseEvent(TestSpec data) { super(data); }
		
	}
	
	public static final class StopEvent extends JobDataHolder {
		
		public StopEvent(TestSpec data) { super(data); }
		
	}
	
	public static final class CompleteEvent extends JobDataHolder {
		
		public CompleteEvent(TestSpec data) { super(data); }
		
	}
	
	public static final class PingEvent extends JobDataHolder {
		
		public final License2 target;
		public final JobTrigger settings;

		public PingEvent(License2 target, JobTrigger settings, TestSpec data) {
			
			super(data);
			this.target = target;
			this.settings = settings;

			
		}
	}
	
}
