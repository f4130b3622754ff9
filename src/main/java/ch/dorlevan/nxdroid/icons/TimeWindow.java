/*
 * Pairs a date (now, or given epoch millis) with two spans: 30 days = 2,592,000,000 ms, and six
 * times that.
 */
package ch.dorlevan.nxdroid.icons;

import java.util.Date;

public final class TimeWindow {

	public Date date;
	private long retentionDays = 30L;
	/**
	 * Relies on retentionDays being declared above this field.
	 */
	public long monthMillis = this.retentionDays * (24 * 60 * 60 * 1000);
	public long halfYearMillis = 6 * this.monthMillis;

	public TimeWindow() {
		this.date = new Date();
	}

	public TimeWindow(long date) {
		this.date = new Date(date);
	}
}
