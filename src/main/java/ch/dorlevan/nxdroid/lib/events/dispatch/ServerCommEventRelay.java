/*
 * Bridges three core subscriber interfaces (job list, server communication and log upload) to
 * ServerCommListener through tagged Event objects. Configuration refresh start and end, packet
 * upload start and end, and job list changes each become an Event handed to the inherited
 * subscribe. dispatch maps each tag back to one ServerCommListener method. A user profile change
 * skips the event path and calls PushTopicSync.syncTopics directly. The remaining upload, log and
 * license callbacks produce no Event.
 */
package ch.dorlevan.nxdroid.lib.events.dispatch;

import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.subscribers.JobListSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.ServerCommSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.UploadLogsSubscriber;
import ch.dorlevan.nxdroid.lib.events.Event;
import ch.dorlevan.nxdroid.lib.events.EventDispatcher;
import ch.dorlevan.nxdroid.lib.events.Listener;
import ch.dorlevan.nxdroid.lib.events.listener.ServerCommListener;
import ch.dorlevan.nxdroid.lib.remotenotifications.PushTopicSync;

public final class ServerCommEventRelay extends EventDispatcher implements JobListSubscriber.Listener, ServerCommSubscriber.Listener, UploadLogsSubscriber.Listener
{
	enum ServerCommMessageType
	{
		MSG_SERVER_COMM_REFRESHING_CONFIGURATION_STARTED,
		MSG_SERVER_COMM_REFRESHING_CONFIGURATION_ENDED,
		MSG_SERVER_COMM_PACKET_UPLOAD_STARTED,
		MSG_SERVER_COMM_PACKET_UPLOAD_ENDED,
		MSG_SERVER_COMM_JOB_LIST_CHANGED
	}

	@Override
	public final void onServerCommStarted()
	{
		// The start of server communication reaches listeners as the start of a configuration
		// refresh, not as a generic communication event.
		subscribe(new Event(ServerCommMessageType.MSG_SERVER_COMM_REFRESHING_CONFIGURATION_STARTED));
	}

	@Override
	public final void onServerCommEnded()
	{
		subscribe(new Event(ServerCommMessageType.MSG_SERVER_COMM_REFRESHING_CONFIGURATION_ENDED));
	}

	@Override
	public final void onUploadStarted(int byteNumber)
	{
		// Only the fact that an upload began is forwarded; the byte count does not travel with the
		// Event, so listeners cannot learn the size.
		subscribe(new Event(ServerCommMessageType.MSG_SERVER_COMM_PACKET_UPLOAD_STARTED));
	}

	@Override
	public final void onUserProfileChanged(Client newClient, Integer newUserProfile, Integer newLicense)
	{
		// Runs directly on the caller's thread. The new client, profile and license arguments are
		// not passed on, because syncTopics reads the current client and its profile from NxCore
		// itself.
		PushTopicSync.syncTopics();
	}

	@Override
	public final void onUploadEnded()
	{
		subscribe(new Event(ServerCommMessageType.MSG_SERVER_COMM_PACKET_UPLOAD_ENDED));
	}

	@Override
	public final void dispatch(Listener listener, Event msg)
	{
		// Listeners registered here must implement ServerCommListener, or this cast throws
		// ClassCastException.
		ServerCommListener serverCommListener = (ServerCommListener)listener;

		if (msg.type == ServerCommMessageType.MSG_SERVER_COMM_REFRESHING_CONFIGURATION_STARTED)
		{
			serverCommListener.onRefreshingConfigurationStart();
		}
		else if (msg.type == ServerCommMessageType.MSG_SERVER_COMM_REFRESHING_CONFIGURATION_ENDED)
		{
			serverCommListener.onRefreshingConfigurationEnd();
		}
		else if (msg.type == ServerCommMessageType.MSG_SERVER_COMM_PACKET_UPLOAD_STARTED)
		{
			serverCommListener.onPacketUploadStart();
		}
		else if (msg.type == ServerCommMessageType.MSG_SERVER_COMM_PACKET_UPLOAD_ENDED)
		{
			serverCommListener.onPacketUploadEnd();
		}
		else if (msg.type == ServerCommMessageType.MSG_SERVER_COMM_JOB_LIST_CHANGED)
		{
			serverCommListener.onJobListChange();
		}
	}

	@Override
	public final void onServerUploadStarted(int bytesToBeSent)
	{
		/* NOOP */
	}

	@Override
	public final void onServerUploadEnded()
	{
		/* NOOP */
	}

	@Override
	public final void onServerBytesSent(int byteNumber)
	{
		/* NOOP */
	}

	@Override
	public final void onServerAgentLicenseChanged(Client newClient, Integer newCampaign, Integer newLicense)
	{
		/* NOOP */
	}

	@Override
	public final void onServerProcessLogEnded()
	{
		/* NOOP */
	}

	@Override
	public final void onJobListChanged()
	{
		subscribe(new Event(ServerCommMessageType.MSG_SERVER_COMM_JOB_LIST_CHANGED));
	}

}
