// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging, not on Maven Central): keeps the set of topics this installation is subscribed to.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class FirebaseMessaging {

	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

	private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

	private FirebaseMessaging() {
	}

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	public void subscribeToTopic(String topic) {
		if (topic == null || topic.isEmpty()) {
			throw new IllegalArgumentException("Invalid topic: " + topic);
		}
		topics.add(topic);
	}

	public void unsubscribeFromTopic(String topic) {
		if (topic == null || topic.isEmpty()) {
			throw new IllegalArgumentException("Invalid topic: " + topic);
		}
		topics.remove(topic);
	}
}
