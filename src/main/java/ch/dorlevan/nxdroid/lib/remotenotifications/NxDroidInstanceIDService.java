package ch.dorlevan.nxdroid.lib.remotenotifications;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Subscribes this installation to the push topics that PushTopicSync chooses.
 */
public final class NxDroidInstanceIDService
{
	private NxDroidInstanceIDService()
	{
	}

	public static void subscribeToTopic(String topic)
	{
		FirebaseMessaging.getInstance().subscribeToTopic(topic);
	}

	public static void unsubscribeFromTopic(String topic)
	{
		FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
	}
}
