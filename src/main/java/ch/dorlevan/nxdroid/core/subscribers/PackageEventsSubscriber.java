package ch.dorlevan.nxdroid.core.subscribers;

import java.util.LinkedList;

public class PackageEventsSubscriber extends Subscriber<PackageEventsSubscriber.Listener> {
	
	public static enum Message {
		ADDED,REMOVED,UPDATED
	}	
	
	public interface Listener {
		public void onPackageAdded(String packageName);
		public void onPackageRemoved(String packageName);
		public void onPackageUpdated(String packageName);
	}
	
	/**
	 * packageName goes unchanged to the callback matching the message; a null message calls
	 * nothing. An exception from a listener ends the loop, so later listeners miss this event.
	 */
	public final synchronized void publish(final Message message, final String packageName) {
		final LinkedList<Listener> listeners = this.listeners;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					for (Listener listener : listeners) {
						if(message == Message.ADDED) listener.onPackageAdded(packageName);
						else if(message == Message.REMOVED) listener.onPackageRemoved(packageName);
						else if(message == Message.UPDATED) listener.onPackageUpdated(packageName);
					}
				} catch (Exception e) {
				}
			}
		});
	}

}
