package ch.dorlevan.nxdroid.wall.logic;

import java.util.Calendar;
import java.util.List;

/**
 * Interface indicating that a particular CardLogic must be executed periodically.
 */
public interface PeriodicCard {
	/**
	 * Performs the CardLogic execution.
	 */
	public abstract void execute();

	/**
	 * Events that make the agent rerun all periodics at once. May be null when there are none.
	 */
	public abstract List<EventType> getTriggers();
	
	/**
	 * Returns the last execution time, or -1 if the logic has never been executed.
	 */
	public abstract long getLastRunTime();
	
	/**
	 * Returns the maximum number of milliseconds since the last execution within which
	 * the logic keeps its scheduled time; beyond it the logic is due immediately.
	 */
	public abstract long getWindowMillis();
	
	/**
	 * Returns the calendar of the next scheduled execution.
	 */
	public abstract Calendar getScheduledCalendar();
	
	/**
	 * Returns the next time the logic should be executed, in milliseconds.
	 */
	public abstract long getNextRunTime();
}
