/*
 * Periodic card that also reacts to events; isTriggeredBy reads getTriggers2, a list separate from
 * the getTriggers that CardAgent uses for rescheduling.
 */
package ch.dorlevan.nxdroid.wall.logic;

import ch.dorlevan.nxdroid.wall.WallManager;

public abstract class PeriodicTriggeredLogic extends PeriodicLogic implements Triggered {
	
	public PeriodicTriggeredLogic(final WallManager.Services environment) {
		super(environment);
	}

	@Override
	public final boolean isTriggeredBy(final EventType event) {
		return getTriggers2().contains(event);
	}
}
