/*
 * Common state for timed events: a timestamp on the elapsed-realtime scale, plus an optional
 * position, accuracy, reported time, indoor flag and free-form name=value details. The constructor
 * captures clock reference values from the service logic so that getAdjustedTime can map the event
 * time to a wall-clock value. It also records the network clock offset and whether the core was
 * active. EventReport2 reads userPresent, userPresentSet, dataEnabled and details when it builds a
 * report.
 */
package ch.dorlevan.nxdroid.core.event;

import android.os.SystemClock;

import ch.dorlevan.nxdroid.core.NxCore;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class EventBase {
    public final long eventTime;
    protected Double accuracy;
    /**
     * Values in seconds captured at construction; offsetSeconds is subtracted from the event's
     * whole seconds in getAdjustedTime.
     */
    private final long baseSeconds;
    boolean dataEnabled = false;
    public boolean flagged = false;
    public ArrayList<String> details = new ArrayList<>();
    private final long offsetSeconds;
    protected Double latitude;
    protected Double longitude;
    protected Long reportedTime;
    protected Boolean indoor;
    private long adjustedTime;

    /**
     * Defaults: no reported time, no location, outdoor, data enabled.
     */
    public EventBase(long eventTime) {
        this(eventTime, null, null, false, true);
    }

    public EventBase(long eventTime, boolean dataEnabled) {
        this(eventTime, null, null, false, dataEnabled);
    }

    public EventBase(long eventTime, Long reportedTime) {
        this(eventTime, reportedTime, null, false, true);
    }

    public EventBase(long eventTime, Long reportedTime, LatLng location, boolean indoor) {
        this(eventTime, reportedTime, location, indoor, true);
    }

    private EventBase(long eventTime, Long reportedTime, LatLng location, boolean indoor, boolean dataEnabled) {
        // 604800000 ms is seven days, so an eventTime that passes the current wall clock once a
        // week is added looks like wall-clock time rather than elapsed realtime. The problem is
        // only logged, and construction continues.
        if (604800000 + eventTime > System.currentTimeMillis()) {
            NxCore.getInstance().appContext.errorLogger.log("  ******* ERROR ******* [EventInfo] currentTimeMillis is not allowed. If you are using System.currentTimeMillis(), you should be using SystemClock.elapsedRealtime()");
            NxCore.getInstance().appContext.errorLogger.log("                        Source event from: " + getClass().getSimpleName() + " (provided: " + eventTime + ", elapsedReal: " + SystemClock.elapsedRealtime() + ", currentMillis: " + System.currentTimeMillis() + ")");
        }

        NxCore c = NxCore.getInstance();
        this.baseSeconds = c.coreTasks.serviceLogic.previousTick;
        this.offsetSeconds = c.coreTasks.serviceLogic.zeroTimestamp;

        this.eventTime = eventTime;
        this.dataEnabled = dataEnabled;
        // Field initializers, including those declared further down, run before this body, so this
        // assignment is the value that stays.
        this.userPresent = NxCore.coreActive;
        if (reportedTime != null) {
            this.reportedTime = reportedTime;
        }
        if (location != null) {
            this.latitude = location.latitude;
            this.longitude = location.longitude;
            // A given location gets a fixed accuracy of 20.0.
            this.accuracy = 20.0;
        }
        this.indoor = indoor;
        // Computed once here, whereas getAdjustedTime recomputes on each call and reads
        // zeroWallTime at that moment.
        this.adjustedTime = getAdjustedTime();
        this.networkOffset = 0;
        if (c.coreTasks.networkClock != null) {
            // Stays 0 when there is no network clock.
            this.networkOffset = c.coreTasks.networkClock.getOffset(eventTime);
        }
    }

    /**
     * baseSeconds cancels out, so the result equals eventTime - 1000*offsetSeconds + zeroWallTime.
     * For example, eventTime 125500 with offsetSeconds 100 gives 1000*25 + 500 = 25500 ms after
     * zeroWallTime.
     */
    public final long getAdjustedTime() {
        // whole seconds shifted by the clock offset, plus the clock's base millis and the sub-second part
        return 1000 * ((eventTime / 1000) - baseSeconds + (baseSeconds - offsetSeconds)) + NxCore.getInstance().coreTasks.serviceLogic.zeroWallTime + (eventTime % 1000);
    }

    public final void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public final void setReportedTime(Long timestamp) {
        this.reportedTime = timestamp;
    }

    /**
     * Empty names are skipped, and a null value becomes "name="; unlike
     * EventReport2.addParamValue, a null name throws a NullPointerException here.
     */
    public final void addDetail(String paramName, Object value) {
        if (paramName.length() != 0) {
            if (value == null) {
                value = "";
            }
            String param = paramName + "=" + String.valueOf(value);
            this.details.add(param);
        }
    }

    boolean userPresent = false;
    boolean userPresentSet = false;

    /**
     * Also marks the flag as set, so EventReport2 will not override it.
     */
    public final void setUserPresent(boolean userPresent) {
        this.userPresent = userPresent;
        userPresentSet = true;
    }

    public long networkOffset;

    public final Double getLatitude() {
        return this.latitude;
    }

    public final void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public final Double getLongitude() {
        return this.longitude;
    }

    public final void setAccuracy(Double accuracy) {
        this.accuracy = accuracy;
    }

    public final Double getAccuracy() {
        return this.accuracy;
    }

    public final Long getReportedTime() {
        return this.reportedTime;
    }

    /**
     * The position the event was given, or null when it carries none.
     */
    public final LatLng getLocation() {
        if (this.latitude == null || this.longitude == null) {
            return null;
        }
        return new LatLng(this.latitude, this.longitude);
    }
}
