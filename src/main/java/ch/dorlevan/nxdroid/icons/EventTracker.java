/*
 * Sends analytics events through the static tracker, which must be assigned before either send
 * method runs; otherwise sending throws NullPointerException. Both methods build the hit map with
 * buildEventParams.
 */
package ch.dorlevan.nxdroid.icons;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public final class EventTracker {

	public static Tracker tracker;

	public static void sendEvent(String category, String action, String label) {
		Map<String, String> evtMap = EventTracker.buildEventParams(category, action, label);
		EventTracker.tracker.send(evtMap);
	}

	public static void sendSimpleEvent(String category, String action) {
		Map<String, String> evtMap = EventTracker.buildEventParams(category, action, null);
		EventTracker.tracker.send(evtMap);
	}

	/**
	 * Each null argument is left out of the hit. The "&ev" value key is always set to "0", so
	 * every event carries a value of zero.
	 */
	private static Map<String, String> buildEventParams(String category, String action, String label) {
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
		if (category != null) {
			builder.set("&ec", category);
		}
		if (action != null) {
			builder.set("&ea", action);
		}
		if (label != null) {
			builder.set("&el", label);
		}
		builder.set("&ev", Long.toString(0L));
		return builder.build();
	}
}
