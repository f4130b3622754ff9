package ch.dorlevan.nxdroid.core.subscribers;

import java.util.LinkedList;

/**
 * Tells listeners that the core service was started or stopped.
 */
public class ServiceLifeCycleSubscriber extends Subscriber<ServiceLifeCycleSubscriber.Listener> {

	public static enum Message {
		MSG_SERVICE_STARTED,
		MSG_SERVICE_STOPPED,
	}

	public interface Listener {
		public void onServiceStarted();
		public void onServiceStopped();
	}

	public final synchronized void publish(final Message message) {
		final LinkedList<Listener> listeners = this.listeners;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					for (Listener listener : listeners) {
						if (message == Message.MSG_SERVICE_STARTED) listener.onServiceStarted();
						else if (message == Message.MSG_SERVICE_STOPPED) listener.onServiceStopped();
					}
				} catch (Exception e) {
				}
			}
		});
	}

}
