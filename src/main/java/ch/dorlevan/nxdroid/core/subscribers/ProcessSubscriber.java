package ch.dorlevan.nxdroid.core.subscribers;

import java.util.LinkedList;

public class ProcessSubscriber extends Subscriber<ProcessSubscriber.Listener> {

	public static enum Message {
		FOREGROUND_PROCESS_CHANGED,
	}	

	public interface Listener {
		public void onForegroundProcessChanged(String packageName);
	}

	/**
	 * Only FOREGROUND_PROCESS_CHANGED reaches listeners; packageName is passed as given, null
	 * included.
	 */
	public final synchronized void publish(final Message message, final String packageName) {
		final LinkedList<Listener> listeners = this.listeners;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					for (Listener listener : listeners) {
						if (message == Message.FOREGROUND_PROCESS_CHANGED)	listener.onForegroundProcessChanged(packageName);
					}
				} catch (Exception e) {
				}
			}
		});
	}

}
