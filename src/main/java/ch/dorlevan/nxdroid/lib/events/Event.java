/*
 * Holds an event's enum type and a string-keyed map of extras; a key never put reads back as null.
 */
package ch.dorlevan.nxdroid.lib.events;

import java.util.HashMap;

public final class Event {

	public Enum<?> type;
	private HashMap<String, Object> data;

	public Event(Enum<?> type) {
		this.type = type;
		this.data = new HashMap<String, Object>();
	}

	public final Object getExtra(String key) {
		return data.get(key);
	}

	public final void putExtra(String key, Object value) {
		data.put(key, value);
	}
}
