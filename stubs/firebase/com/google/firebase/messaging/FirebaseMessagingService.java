// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase:firebase-messaging, not on Maven Central): a Service that turns each start intent's string extras into a RemoteMessage for onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	/** Called for every message delivered to this service. */
	public void onMessageReceived(RemoteMessage message) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			Bundle extras = intent != null ? intent.getExtras() : null;
			if (extras != null) {
				RemoteMessage.Builder builder = new RemoteMessage.Builder(getPackageName());
				for (String key : extras.keySet()) {
					Object value = extras.get(key);
					if (value instanceof String) {
						builder.addData(key, (String) value);
					}
				}
				onMessageReceived(builder.build());
			}
		} finally {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
