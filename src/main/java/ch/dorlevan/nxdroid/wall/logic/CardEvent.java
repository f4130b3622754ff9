package ch.dorlevan.nxdroid.wall.logic;

import android.os.Bundle;

/**
 * An event delivered to the card logics.
 */
public final class CardEvent {
	
	/**
	 * The type of event.
	 */
	public final EventType type;
	
	/**
	 * The associated data.
	 */
	public final Bundle data;
   
	/**
	 * The agent picks logics by type only; payload goes through to the logics unchanged.
	 */
	public CardEvent(EventType eventType, Bundle payload) {
		type = eventType;
		data = payload;
	}
	
}
