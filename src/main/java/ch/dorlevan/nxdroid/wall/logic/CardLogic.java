/*
 * Base for a card: meetsCriteria decides whether it runs, generateReport answers through
 * ReportListener2, and isEligible gates delivery.
 */
package ch.dorlevan.nxdroid.wall.logic;

import android.os.Bundle;

public abstract class CardLogic
{
	/**
	 * CardLogic execution entry point
	 */
	public abstract void generateReport(ReportListener2 listener);
	
	public abstract boolean isEligible();
	
	public abstract boolean meetsCriteria(CardEvent event, int runSource);
	
	public static interface ReportListener2
	{
		public abstract void onReport(Bundle cardReport);
	}
}
