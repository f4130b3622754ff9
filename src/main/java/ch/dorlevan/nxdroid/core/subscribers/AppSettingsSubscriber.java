package ch.dorlevan.nxdroid.core.subscribers;

import java.util.LinkedList;

/**
 * Tells listeners that the app settings changed: one value (with its type), all of them, or a
 * reset to defaults.
 */
public class AppSettingsSubscriber extends Subscriber<AppSettingsSubscriber.Listener> {

	public static enum Message {
		MSG_VALUE_CHANGED,
		MSG_SETTINGS_CHANGED,
		MSG_SETTINGS_RESET,
	}

	public interface Listener {
		public void onValueChanged(long value, int type);
		public void onSettingsChanged();
		public void onSettingsReset();
	}

	public final synchronized void publish(final Message message) {
		publish(message, 0L, 0);
	}

	/**
	 * value and type are passed only with MSG_VALUE_CHANGED.
	 */
	public final synchronized void publish(final Message message, final long value, final int type) {
		final LinkedList<Listener> listeners = this.listeners;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					for (Listener listener : listeners) {
						if (message == Message.MSG_VALUE_CHANGED) listener.onValueChanged(value, type);
						else if (message == Message.MSG_SETTINGS_CHANGED) listener.onSettingsChanged();
						else if (message == Message.MSG_SETTINGS_RESET) listener.onSettingsReset();
					}
				} catch (Exception e) {
				}
			}
		});
	}

}
