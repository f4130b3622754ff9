/*
 * Base for periodic cards that derives the next run time from the last run, a window length and a
 * scheduled calendar.
 */
package ch.dorlevan.nxdroid.wall.logic;

import ch.dorlevan.nxdroid.wall.WallManager;

public abstract class PeriodicLogic extends CardLogic implements PeriodicCard {
	protected final WallManager.Services environment;
	
	public PeriodicLogic(final WallManager.Services environment) {
		this.environment = environment;
	}
	
	@Override
	public final long getNextRunTime() {
		long lastRun = getLastRunTime();
		final long today = environment.clock.currentTimeMillis();
		// A card that has never run executes now and counts as run now.
		if (lastRun == -1) {
			execute();
			lastRun = today;
		}
		// Past the window the card is due at once: with a 3-day window and a last run 5 days ago,
		// it returns now; otherwise it returns the calendar time.
		if (today - lastRun > getWindowMillis())
			return today;
		else
			return getScheduledCalendar().getTimeInMillis();
	}
}
