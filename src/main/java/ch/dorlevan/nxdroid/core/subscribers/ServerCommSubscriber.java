package ch.dorlevan.nxdroid.core.subscribers;

import ch.dorlevan.nxdroid.core.persistence.entities.Client;

import java.util.LinkedList;

public class ServerCommSubscriber extends Subscriber<ServerCommSubscriber.Listener> {

	public static enum Message {
		MSG_SERVER_COMM_STARTED,
		MSG_SERVER_COMM_ENDED,
		MSG_USER_PROFILE_CHANGED,
		MSG_SERVER_AGENT_LICENSE_CHANGED,
	}	
	
	public interface Listener {
		public void onServerCommStarted();
		public void onServerCommEnded();
		public void onUserProfileChanged(Client client, Integer unlockBattery, Integer unlockLocation);
		public void onServerAgentLicenseChanged(Client client, Integer recordBattery, Integer dumpBattery);
	}
	
	/**
	 * For the start and end messages, which carry no payload; the profile and license callbacks
	 * would get null for client and both values.
	 */
	public final synchronized void publish(final Message message) {
		publish(message, null, null, null);
	}
	
	/**
	 * value1 and value2 are unlockBattery and unlockLocation for MSG_USER_PROFILE_CHANGED, and
	 * recordBattery and dumpBattery for MSG_SERVER_AGENT_LICENSE_CHANGED.
	 */
	public final synchronized void publish(final Message message, final Client client, final Integer value1, final Integer value2) {
		final LinkedList<Listener> listeners = this.listeners;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					for (Listener listener : listeners) {
						if (message == Message.MSG_SERVER_COMM_STARTED) listener.onServerCommStarted();
						else if (message == Message.MSG_SERVER_COMM_ENDED) listener.onServerCommEnded();
						else if (message == Message.MSG_USER_PROFILE_CHANGED) listener.onUserProfileChanged(client, value1, value2);
						else if (message == Message.MSG_SERVER_AGENT_LICENSE_CHANGED) listener.onServerAgentLicenseChanged(client, value1, value2);
					}
				} catch (Exception e) {
				}
			}
		});
	}

}
