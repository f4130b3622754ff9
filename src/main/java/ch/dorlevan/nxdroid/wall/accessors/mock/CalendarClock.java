/*
 * Supplies the current time from the mock manager instead of the system clock: getCalendar builds
 * a fresh Calendar in the default time zone, set to the manager's current time, and
 * currentTimeMillis reads that same instant back from it.
 */
package ch.dorlevan.nxdroid.wall.accessors.mock;

import ch.dorlevan.nxdroid.wall.mock.MockManager;
import ch.dorlevan.nxdroid.wall.scheduling.TimeSource;

import java.util.Calendar;

public final class CalendarClock implements TimeSource {
    private MockManager holder;

    public CalendarClock(MockManager mockManager) {
        this.holder = mockManager;
    }

    @Override
    public final long currentTimeMillis() {
        return getCalendar().getTimeInMillis();
    }

    @Override
    public final Calendar getCalendar() {
        long currentTime = this.holder.getCurrentTime();
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(currentTime);
        return instance;
    }
}
