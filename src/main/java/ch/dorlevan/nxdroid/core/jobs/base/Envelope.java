/*
 * Holds one message with its sending and receiving task, the unit MessageQueue stores; toString
 * prints class names such as (SequenceTask -> PingTask #TickMessage) and needs all three fields
 * set.
 */
package ch.dorlevan.nxdroid.core.jobs.base;

import ch.dorlevan.nxdroid.core.jobs.JobTask;

public final class Envelope {
	public JobTask sender;
	public JobTask receiver;
	public Message message;
	
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("(").append(sender.getClass().getSimpleName());
		builder.append(" -> ").append(receiver.getClass().getSimpleName());
		builder.append(" #").append(message.getClass().getSimpleName()).append(")");
		return builder.toString();
	}
}
