/*
 * Blocking queue of envelopes shared by a task tree. Envelopes from other threads go to the tail,
 * but those enqueued by the owner thread go to the front in the order posted. As a result,
 * follow-up messages from a handler run before anything queued from elsewhere.
 */
package ch.dorlevan.nxdroid.core.jobs.base;

import ch.dorlevan.nxdroid.core.jobs.JobExecutorAgent;
import ch.dorlevan.nxdroid.core.jobs.JobTask;

import java.util.LinkedList;
import java.util.List;

public final class MessageQueue {
	private JobExecutorAgent logger;
	/**
	 * Counts owner-thread inserts since the last take; take resets it.
	 */
	private int insertIndex;
	private Thread owner;
	private Object lock;
	private List<Envelope> messages;
	
	public MessageQueue(Thread owner, JobExecutorAgent logger) {
		this.logger = logger;
		this.insertIndex = 0;
		this.owner = owner;
		this.lock = new Object();
		this.messages = new LinkedList<Envelope>();
	}
	
	public final Envelope take() throws InterruptedException {
		synchronized(lock) {
			while (messages.isEmpty()) {
				// Waits until enqueue notifies; the loop re-checks emptiness after each wake-up.
				lock.wait();
			}
			// Resetting here starts a new front batch: with [X, Y] queued, a handler posting A
			// then B yields [A, B, X, Y].
			insertIndex = 0;
			return messages.remove(0);
		}
	}
	
	public final void enqueue(JobTask sender, JobTask receiver, Message message) {
		synchronized(lock) {
			Envelope envelope = new Envelope();
			envelope.sender = sender;
			envelope.receiver = receiver;
			envelope.message = message;
			if (Thread.currentThread() != owner) {
				messages.add(envelope);
			} else {
				// Messages posted from the owner thread go ahead of queued ones, keeping their own order.
				messages.add(insertIndex, envelope);
				++insertIndex;
			}
			// notify wakes a single waiter, enough here as JobTask.run on the owner thread is the
			// only caller of take.
			lock.notify();
		}
	}
	
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		synchronized(lock) {
			for (Envelope envelope: messages) {
				builder.append(envelope);
			}
		}
		builder.append("]");
		return builder.toString();
	}
}
