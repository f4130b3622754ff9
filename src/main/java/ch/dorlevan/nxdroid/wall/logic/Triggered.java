/*
 * Contract for cards run by event type, checked in CardAgent.deliver.
 */
package ch.dorlevan.nxdroid.wall.logic;

import java.util.List;

public interface Triggered {
	public boolean isTriggeredBy(EventType event);
	
	List<EventType> getTriggers2();
	
}
