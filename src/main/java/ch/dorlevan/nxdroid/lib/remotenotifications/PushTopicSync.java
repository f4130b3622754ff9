/*
 * Moves the device's push subscription to a topic derived from the current client's user profile
 * and remembers that topic in shared preferences under the profile key. Each call first
 * unsubscribes the stored topic. It then subscribes to profile-<id> and stores it when a profile
 * is known; for profile 42 the topic is profile-42.
 */
package ch.dorlevan.nxdroid.lib.remotenotifications;

import android.content.Context;
import android.content.SharedPreferences;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;

public final class PushTopicSync
{
	public static void syncTopics()
	{
		NxCore iCore = NxCore.getInstance();
		if (iCore == null || iCore.context == null){
			return;
		}
		SharedPreferences pref = iCore.context.getSharedPreferences("PushNotificationTopics", Context.MODE_APPEND);
		String oldTopic = null;
		if (pref.contains("profile")) {
			oldTopic = pref.getString("profile", null);
			if (oldTopic != null) {
				NxDroidInstanceIDService.unsubscribeFromTopic(oldTopic);
			}
		}
		Client iClient = iCore.persistence.clientRegistry.getCurrentClient();
		if (iClient != null)
		{
			String installID = iClient.getInstallId();
			String upID = iCore.persistence.configCache.getConfig(installID).getUserProfile();
			// Without a profile, the old topic stays unsubscribed but remains stored, so the next
			// call unsubscribes it again.
			if (upID != null && !upID.isEmpty()) {
				String newTopic = String.format("profile-%s", upID);
				pref.edit().putString("profile", newTopic).apply();
				NxDroidInstanceIDService.subscribeToTopic(newTopic);
			}
		}
	}
}
