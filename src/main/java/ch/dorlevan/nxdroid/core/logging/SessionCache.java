package ch.dorlevan.nxdroid.core.logging;

import java.util.HashMap;

/**
 * Per-session values the recorders keep between updates, by name; cleared when the passive
 * recording stops.
 */
public final class SessionCache {
	private static final HashMap<String, Object> values = new HashMap<String, Object>();

	private SessionCache() {
	}

	public static synchronized Object get(String name) {
		return values.get(name);
	}

	public static synchronized void put(String name, Object value) {
		values.put(name, value);
	}

	public static synchronized void clear() {
		values.clear();
	}
}
