package ch.dorlevan.nxdroid.core.subscribers;

import java.util.LinkedList;

/**
 * Tells listeners that background monitoring was started or stopped.
 */
public class BackgroundMonitoringSubscriber extends Subscriber<BackgroundMonitoringSubscriber.Listener> {

	public static enum Message {
		MSG_BACKGROUND_MONITORING_STARTED,
		MSG_BACKGROUND_MONITORING_STOPPED,
	}

	public interface Listener {
		public void onBackgroundMonitoringStarted();
		public void onBackgroundMonitoringStopped();
	}

	public final synchronized void publish(final Message message) {
		final LinkedList<Listener> listeners = this.listeners;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					for (Listener listener : listeners) {
						if (message == Message.MSG_BACKGROUND_MONITORING_STARTED) listener.onBackgroundMonitoringStarted();
						else if (message == Message.MSG_BACKGROUND_MONITORING_STOPPED) listener.onBackgroundMonitoringStopped();
					}
				} catch (Exception e) {
				}
			}
		});
	}

}
