package ch.dorlevan.nxdroid.icons;

import com.google.android.gms.analytics.g;

import java.util.Map;

public final class EventTracker {

	/**
	 * Must be assigned before either send method runs, or they throw NullPointerException.
	 */
	public static g tracker;

	public static void sendEvent(String category, String action, String label) {
		Map<String, String> evtMap = EventTracker.buildEventParams(category, action, label);
		EventTracker.tracker.a(evtMap);
	}

	public static void sendSimpleEvent(String category, String action) {
		Map<String, String> evtMap = EventTracker.buildEventParams(category, action, null);
		EventTracker.tracker.a(evtMap);
	}

	/**
	 * Null arguments are left out of the hit. The value field is always "0".
	 */
	private static Map<String, String> buildEventParams(String category, String action, String label) {
		com.google.android.gms.analytics.d.a_2 builder = new com.google.android.gms.analytics.d.a_2();
		if (category != null) {
			// "&ec", "&ea", "&el" and "&ev" are the Analytics event category, action, label and
			// value keys.
			builder.a("&ec", category);
		}
		if (action != null) {
			builder.a("&ea", action);
		}
		if (label != null) {
			builder.a("&el", label);
		}
		builder.a("&ev", Long.toString(0L));
		return builder.a();
	}
}
