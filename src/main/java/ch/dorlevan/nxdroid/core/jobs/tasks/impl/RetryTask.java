package ch.dorlevan.nxdroid.core.jobs.tasks.impl;

import ch.dorlevan.nxdroid.core.jobs.JobExecutorAgent;
import ch.dorlevan.nxdroid.core.jobs.JobTask;
import ch.dorlevan.nxdroid.core.jobs.api.JobDetails;
import ch.dorlevan.nxdroid.core.jobs.api.JobEditor;
import ch.dorlevan.nxdroid.core.jobs.base.Message;
import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.jobs.tasks.base.range.Box;
import ch.dorlevan.nxdroid.core.jobs.tasks.base.range.Extent;
import ch.dorlevan.nxdroid.core.jobs.tasks.base.range.SizedBox;
import ch.dorlevan.nxdroid.core.jobs.tasks.base.range.Span;

/**
 * Runs spec.task once per attempt, up to LoopSpec.repetitions times, spawning a fresh child for
 * each attempt and rescaling child progress into progress over all attempts.
 */
public final class RetryTask extends JobTask{
	private boolean isStartTask;
	private int attempt;
	
	public RetryTask(JobExecutorAgent agent){
		super(agent);
	}
	
	private boolean initialize(){
		// Returns true and finishes this task when it sits under a StartTask that has failed,
		// stopped or paused, so no further attempt is spawned.
		if(isStartTask && (failed || stopped || paused)){
			notifyDone();
			return true;
		}
		
		return false;
	}
	
	private void nextAttempt(){
		LoopSpec spec = (LoopSpec)this.spec;
		// attempt counts attempts already started, so repetitions 3 spawns children for attempts
		// 1, 2 and 3; repetitions 0 or less finishes without spawning any child.
		boolean shouldRetry = attempt < ((LoopSpec)this.spec).repetitions;
					
		if(!shouldRetry){
			notifyDone();
		} else {
			attempt++;
			spawnChild(spec.task);
		}
	}
	
	@Override
	public final void onFlagChanged(boolean flag) {
		
	}
	
	@Override
	public final void onStart() {
		
		isStartTask = parent instanceof StartTask;
		
		if(isStartTask)
			this.cancelled = true;
		
		attempt = 0;
		nextAttempt();
	}
	
	@Override
	public final void onShutdown() {
		
	}
	
	@Override
	public final void onAbort(Message message) {
		

		// A RetryMarkerEvent is the delayed retry scheduled in onChildStopped; the state is
		// checked again because it may have changed during the delay.
		if(message instanceof RetryMarkerEvent){
			
			if(initialize())
				return;
			
			nextAttempt();
	
		}
	
	}
	
	@Override
	public final void onActivate() {
		
		
	}
	
	@Override
	public final void onResume() {
		
		
	}
	
	@Override
	public final void handleTimeout(int id) {
		
		
	}
	
	@Override
	public final void onParentMessage(Message msg) {
		
		sendToChild(msg);
		
	}

	@Override
	public final void onChildMessage(Message msg) {
		
		// progress of the child is scaled into the overall progress of all repetitions
		if(msg instanceof Box){
			Box extent = (Box)msg;
			
			// Example: attempt 2 of 4 with child depth 0.5 gives 1/4 + 0.25 * 0.5 = 0.375. The max
			// == 0 check avoids dividing by zero and reports full progress.
			float offset = attempt-1;
			float max = ((LoopSpec)this.spec).repetitions;
			float f = (max == 0) ? 1.0f : (offset / max) + ((1.0f/max) * extent.depth);
			
			route(new SizedBox(extent.start, extent.end, extent.depth, f));
			return;
		} else if(msg instanceof Extent){
			Extent extent = (Extent)msg;
			
			float offset = attempt-1;
			float max = ((LoopSpec)this.spec).repetitions;
			float f = (max == 0) ? 1.0f : (offset / max) + ((1.0f/max) * extent.start);
			
			route(new Span(extent.start, f));
			return;
		} else if(msg instanceof RatForcingJob.TechnologyState){
			RatForcingJob.TechnologyState ev = (RatForcingJob.TechnologyState)msg;
			
			LoopSpec spec = (LoopSpec)this.spec;
			// attempt-1 is the zero-based index of the running attempt.
			ev.fromTech = attempt-1;
			ev.toTech = spec.repetitions;
		} else if(msg instanceof JobDetails){
			JobDetails value = (JobDetails)msg;

			int a = attempt-1;
			LoopSpec spec = (LoopSpec)this.spec;
			int t = spec.repetitions;
			Message result = null;
			JobEditor editor = value.getEditor();
			
			// Under a StartTask the attempt index and repetition count go into the priority and
			// timeout fields instead of retries and delay.
			if(isStartTask) {
				editor.setPriority(a);
				editor.setTimeout(t);
			} else {
				editor.setRetries(a);
				editor.setDelay(t);
				editor.setLoopSpec((LoopSpec)this.spec);
			}
			
			// the rebuilt details are cast back to the type of the incoming message
			@SuppressWarnings("unchecked")
			Class<Message> clazz = (Class<Message>) msg.getClass();
    		if(clazz.isInstance(msg)) 
    			result = clazz.cast(editor.getDetails());
    		
			if(result != null) {
				if(!isStartTask){
					// The RetryResultEvent is routed before the details themselves, and only when
					// not under a StartTask.
					route(new RetryResultEvent((JobDetails)result, spec.task, spec, attempt-1));
				}
				route(result);
			}
			
			return;
		} else if(msg instanceof SequenceTask.ItemStartEvent){
			SequenceTask.ItemStartEvent ev = (SequenceTask.ItemStartEvent)msg;
			ev.duration = attempt-1;
		} else if(msg instanceof SequenceTask.ItemRetryEvent){
			SequenceTask.ItemRetryEvent ev = (SequenceTask.ItemRetryEvent)msg;
			ev.duration = attempt-1;
		} else if(msg instanceof SequenceTask.ItemResultEvent){
			SequenceTask.ItemResultEvent result = (SequenceTask.ItemResultEvent)msg;
			result.duration = attempt-1;
		} else if(msg instanceof SequenceTask.ItemStatusEvent){
			SequenceTask.ItemStatusEvent result = (SequenceTask.ItemStatusEvent)msg;
			result.duration = attempt-1;
		}
		
		route(msg);
		
	}
	
	@Override
	public final void onChildDone() {
		
		LoopSpec spec = (LoopSpec)this.spec;
		
		// Finishing a child normally starts no further attempt; only onChildStopped does.
		if(!isStartTask)
			route(new RetryEvent(spec.task, spec, attempt-1));
		
	}
	
	@Override
	public final void onChildStopped() {
		
		if(initialize())
			return;
		
		LoopSpec spec = (LoopSpec)this.spec;
		
		// A null or zero delay retries at once; otherwise the retry arrives later as a
		// RetryMarkerEvent in onAbort.
		if(spec.timeBetweenRepetitions == null || spec.timeBetweenRepetitions == 0)
			nextAttempt();
		else
			scheduleMessage(spec.timeBetweenRepetitions, new RetryMarkerEvent());
		
	}
	
	/**
	 * Carries no data; only its type matters to onAbort.
	 */
	public final class RetryMarkerEvent extends Message {
		
	}
	
	public final class RetryEvent extends Message {
		
		public JobSpec startData;
		public LoopSpec taskData;
		public int attemptIndex;
		
		public RetryEvent(JobSpec startData, LoopSpec spec, int attemptIndex) {
			
			this.startData = startData;
			this.taskData = spec;
			this.attemptIndex = attemptIndex;
			
		}
	}
	
	public final class RetryResultEvent extends Message {
		
		public JobDetails payload;
		public JobSpec startData;
		public LoopSpec taskData;
		public int attemptIndex;
		
		public RetryResultEvent(JobDetails value, JobSpec specs, LoopSpec taskSpecs, int i) {
			
			payload = value;
			startData = specs;
			taskData = taskSpecs;
			attemptIndex = i;
			
		}
	}
	
}
