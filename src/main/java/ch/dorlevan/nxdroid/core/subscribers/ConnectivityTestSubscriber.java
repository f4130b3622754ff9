package ch.dorlevan.nxdroid.core.subscribers;

import android.os.Bundle;

import ch.dorlevan.nxdroid.core.connectivity.ConnectivityError;
import ch.dorlevan.nxdroid.core.connectivity.ConnectivityWarning;
import ch.dorlevan.nxdroid.core.model.ConnectivityType;

import java.util.LinkedList;
import java.util.List;

/**
 * Tells listeners how a connectivity test goes: test start and end, each task's start and end
 * (with its warnings, errors and extras) and changes of the network condition.
 */
public class ConnectivityTestSubscriber extends Subscriber<ConnectivityTestSubscriber.Listener> {

	public static enum Message {
		MSG_START,
		MSG_END,
		MSG_TASK_START,
		MSG_TASK_END,
		MSG_ON_NETWORK_CONDITION_STATUS_CHANGED,
	}

	public interface Listener {
		public void onTestStarted(ConnectivityType connectivityType);
		public void onTestEnded();
		public void onTaskStarted(int connTaskTypeId);
		public void onTaskEnded(int connTaskTypeId, List<ConnectivityWarning> warnings, List<ConnectivityError> errors, Bundle args);
		public void onNetworkStatusChanged(ConnectivityType networkConditionType);
	}

	/** For MSG_END. */
	public final synchronized void publish(final Message message) {
		publish(message, null, 0, null, null, null);
	}

	/** For MSG_START and MSG_ON_NETWORK_CONDITION_STATUS_CHANGED. */
	public final synchronized void publish(final Message message, final ConnectivityType type) {
		publish(message, type, 0, null, null, null);
	}

	/** For MSG_TASK_START. */
	public final synchronized void publish(final Message message, final int task) {
		publish(message, null, task, null, null, null);
	}

	/** For MSG_TASK_END. */
	public final synchronized void publish(final Message message, final int task, final List<ConnectivityWarning> warnings,
			final List<ConnectivityError> errors, final Bundle args) {
		publish(message, null, task, warnings, errors, args);
	}

	private void publish(final Message message, final ConnectivityType type, final int task,
			final List<ConnectivityWarning> warnings, final List<ConnectivityError> errors, final Bundle args) {
		final LinkedList<Listener> listeners = this.listeners;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					for (Listener listener : listeners) {
						if (message == Message.MSG_START) listener.onTestStarted(type);
						else if (message == Message.MSG_END) listener.onTestEnded();
						else if (message == Message.MSG_TASK_START) listener.onTaskStarted(task);
						else if (message == Message.MSG_TASK_END) listener.onTaskEnded(task, warnings, errors, args);
						else if (message == Message.MSG_ON_NETWORK_CONDITION_STATUS_CHANGED) listener.onNetworkStatusChanged(type);
					}
				} catch (Exception e) {
				}
			}
		});
	}

}
