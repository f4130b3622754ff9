package ch.dorlevan.nxdroid.core.jobs.tasks.impl;

import ch.dorlevan.nxdroid.core.jobs.JobExecutorAgent;
import ch.dorlevan.nxdroid.core.jobs.JobTask;
import ch.dorlevan.nxdroid.core.jobs.api.JobDetails;
import ch.dorlevan.nxdroid.core.jobs.api.JobEditor;
import ch.dorlevan.nxdroid.core.jobs.base.Message;
import ch.dorlevan.nxdroid.core.jobs.specs.CompositeSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.jobs.tasks.base.range.Box;
import ch.dorlevan.nxdroid.core.jobs.tasks.base.range.Span;
import ch.dorlevan.nxdroid.core.model.TaskStatus;

import java.util.List;

/**
 * Runs the active tasks of a cycle one after the other, spawning one child per entry of the
 * group's specs. Each task is announced with ItemStartEvent and ItemRetryEvent and closed with
 * ItemResultEvent and ItemStatusEvent; the results of a task get its index as task group.
 */
public final class SequenceTask extends JobTask {
	/**
	 * Index of the running entry; -1 before the first one starts.
	 */
	private int index = -1;
	private List<JobSpec> items;
	private TaskStatus itemStatus;
	/**
	 * An entry has stopped and the next one waits for the next tick.
	 */
	private boolean itemStopped = false;

	public SequenceTask(JobExecutorAgent agent) {
		super(agent);
	}

	/**
	 * Starts the next entry, or finishes when none is left or the sequence was stopped.
	 */
	private void nextItem() {
		if (failed || stopped || paused || items == null || index + 1 >= items.size()) {
			notifyDone();
			return;
		}
		index++;
		itemStatus = null;
		JobSpec item = items.get(index);
		LoopSpec loopSpec = item.getNextLoopSpec();
		route(new ItemStartEvent(loopSpec.task, loopSpec, index));
		spawnChild(item);
	}

	@Override
	public final void onStart() {
		// The sequence ends itself after its running child has stopped, so every started task
		// reports its end.
		this.cancelled = true;
		items = ((CompositeSpec) spec).specs;
	}

	/**
	 * Each entry after the first starts on the tick after the previous one stopped, as the job log
	 * keys a task's report by the second the task starts in.
	 */
	@Override
	public final void handleTimeout(int id) {
		if (itemStopped) {
			itemStopped = false;
			nextItem();
		}
	}

	@Override
	public final void onFlagChanged(boolean flag) {
		// A set flag is a user cancel, a cleared one an unknown error.
		itemStatus = flag ? TaskStatus.CancelledUser : TaskStatus.UnknownError;
	}

	@Override
	public final void onActivate() {
		itemStatus = TaskStatus.Timeout;
	}

	@Override
	public final void onResume() {
		itemStatus = TaskStatus.Timeout;
	}

	@Override
	public final void onShutdown() {
	}

	@Override
	public final void onAbort(Message message) {
	}

	/**
	 * The first entry starts once the job log has opened the cycle's session (it reports that
	 * through the job executor as a ToggleMessage), so its task report has a session.
	 */
	@Override
	public final void onParentMessage(Message message) {
		sendToChild(message);
		if (message instanceof ToggleMessage && ((ToggleMessage) message).enabled && index < 0) {
			nextItem();
		}
	}

	@Override
	public final void onChildMessage(Message message) {
		if (message instanceof Span && !(message instanceof Box)) {
			// Task progress becomes cycle progress: entry 1 of 4 at task progress 0.5 gives
			// 1/4 + 0.5/4 = 0.375.
			Span span = (Span) message;
			int count = items.size();
			float depth = (count == 0) ? 1.0f : (index + span.end) / count;
			route(new Box(span.start, span.end, depth));
			return;
		} else if (message instanceof JobDetails) {
			JobDetails details = (JobDetails) message;
			JobEditor editor = details.getEditor();
			// The task group is the index of the entry in the cycle.
			editor.setRepeatCount(index);
			route((Message) editor.getDetails());
			return;
		}
		route(message);
	}

	@Override
	public final void onChildDone() {
		JobSpec item = items.get(index);
		LoopSpec loopSpec = item.getNextLoopSpec();
		route(new ItemRetryEvent(loopSpec.task, loopSpec, index));
	}

	@Override
	public final void onChildStopped() {
		JobSpec item = items.get(index);
		LoopSpec loopSpec = item.getNextLoopSpec();
		TaskStatus status = (itemStatus != null) ? itemStatus : TaskStatus.Ok;
		route(new ItemResultEvent(loopSpec.task, loopSpec, index, status));
		route(new ItemStatusEvent(loopSpec.task, loopSpec, index, status));
		if (failed || stopped || paused || index + 1 >= items.size()) {
			nextItem();
		} else {
			itemStopped = true;
		}
	}

	/**
	 * Base of the item events. duration is filled in on the way up by the cycle loop with the
	 * cycle index; index is the position of the task in the cycle.
	 */
	public static class ItemEvent extends Message {
		public JobSpec item;
		public LoopSpec detail;
		public int duration;
		public int index;

		ItemEvent(JobSpec item, LoopSpec detail, int index) {
			this.item = item;
			this.detail = detail;
			this.index = index;
		}
	}

	public static final class ItemStartEvent extends ItemEvent {
		ItemStartEvent(JobSpec item, LoopSpec detail, int index) {
			super(item, detail, index);
		}
	}

	public static final class ItemRetryEvent extends ItemEvent {
		ItemRetryEvent(JobSpec item, LoopSpec detail, int index) {
			super(item, detail, index);
		}
	}

	public static final class ItemResultEvent extends ItemEvent {
		public TaskStatus status;

		ItemResultEvent(JobSpec item, LoopSpec detail, int index, TaskStatus status) {
			super(item, detail, index);
			this.status = status;
		}
	}

	public static final class ItemStatusEvent extends ItemEvent {
		public TaskStatus status;

		ItemStatusEvent(JobSpec item, LoopSpec detail, int index, TaskStatus status) {
			super(item, detail, index);
			this.status = status;
		}
	}
}
