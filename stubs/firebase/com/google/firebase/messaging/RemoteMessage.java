// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging, not on Maven Central): a message's key/value data, built with RemoteMessage.Builder.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {

	private final String to;
	private final Map<String, String> data;

	private RemoteMessage(String to, Map<String, String> data) {
		this.to = to;
		this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
	}

	/** The message's data payload; empty, never null, when the message carries none. */
	public Map<String, String> getData() {
		return data;
	}

	@Override
	public String toString() {
		return "RemoteMessage{to=" + to + ", data=" + data + "}";
	}

	public static final class Builder {

		private final String to;
		private final Map<String, String> data = new LinkedHashMap<>();

		public Builder(String to) {
			if (to == null || to.isEmpty()) {
				throw new IllegalArgumentException("Invalid to: " + to);
			}
			this.to = to;
		}

		/** Replaces all data added so far. */
		public Builder setData(Map<String, String> data) {
			this.data.clear();
			if (data != null) {
				this.data.putAll(data);
			}
			return this;
		}

		public Builder addData(String key, String value) {
			data.put(key, value);
			return this;
		}

		public RemoteMessage build() {
			return new RemoteMessage(to, data);
		}
	}
}
