/*
 * Event-only card whose isTriggeredBy is true when getTriggers2 contains the type.
 */
package ch.dorlevan.nxdroid.wall.logic;

public abstract class TriggeredLogic extends CardLogic implements Triggered {
	@Override
	public final boolean isTriggeredBy(final EventType event) {
		return getTriggers2().contains(event);
	}
}
