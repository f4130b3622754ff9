package ch.dorlevan.nxdroid.core.subscribers;

import java.util.LinkedList;

public class LogWriterAgentSubscriber extends Subscriber<LogWriterAgentSubscriber.Listener> {

	public static enum Message {
		MSG_LOG_WRITER_STARTED,
		MSG_LOG_WRITER_ENDED,
	}	
	
	public interface Listener {
		public void onLogWriterStarted();
		public void onLogWriterEnded();
	}
	
	/**
	 * Only the two message values are mapped; any other value, null included, calls no listener.
	 * An exception from one listener stops delivery to the rest.
	 */
	public final synchronized void publish(final Message message) {
		final LinkedList<Listener> listeners = this.listeners;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					for (Listener listener : listeners) {
						if (message == Message.MSG_LOG_WRITER_STARTED) listener.onLogWriterStarted();
						else if (message == Message.MSG_LOG_WRITER_ENDED) listener.onLogWriterEnded();
					}
				} catch (Exception e) {
				}
			}
		});
	}

}
