/*
 * Report for a feedback event. It adds data technology when the report is active, plus a reported
 * timestamp, coordinates and an indoor or outdoor tag, and a user description can be appended
 * afterwards.
 */
package ch.dorlevan.nxdroid.core.event;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.b.NetworkStats2.Bucket;
import ch.dorlevan.util.DateFormats;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LocationEventData extends EventReport2 {
    public LocationEventData(FeedbackEvent event) {
        // Uses no elapsed time and the core's current activity as the user-present hint.
        this(event, 0L, NxCore.coreActive);
    }

    public LocationEventData(FeedbackEvent eventInfo, long elapsedSeconds, boolean recentActive) {
        super(eventInfo, elapsedSeconds, recentActive);
    }

    @Override
    public final void addEventFields(Bucket nsb, boolean includeRadioInfo) {
        String str;
        if (includeRadioInfo) {
            str = "DOWNLINK_DATA_TECH";
            addActiveParam(str, nsb.stable.downloadLimitType != null ? nsb.stable.downloadLimitType.toString() : null);
            str = "UPLINK_DATA_TECH";
            addActiveParam(str, nsb.stable.uploadLimitType == null ? null : nsb.stable.uploadLimitType.toString());
        }
        SimpleDateFormat formatter = DateFormats.createFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // An explicit reported time takes precedence over the event time mapped through
        // getAdjustedTime; either one is formatted as yyyy-MM-dd HH:mm:ss with a "(GMT)" suffix.
        if (this.event.reportedTime != null) {
            addParam("REPORTED_TIMESTAMP", formatter.format(new Date(this.event.reportedTime.longValue())) + " (GMT)");
        } else {
            addParam("REPORTED_TIMESTAMP", formatter.format(new Date(this.event.getAdjustedTime())) + " (GMT)");
        }
        // Coordinates given with the event are always written. Otherwise the bucket position set
        // by the base constructor is used, and only for an active report.
        if (this.event.latitude == null || this.event.longitude == null) {
            addActiveParam("REPORTED_LATITUDE", this.latitude);
            addActiveParam("REPORTED_LONGITUDE", this.longitude);
        } else {
            addParam("REPORTED_LATITUDE", this.event.latitude);
            addParam("REPORTED_LONGITUDE", this.event.longitude);
        }

        // indoor is unboxed here, and EventBase's constructor always assigns it.
        if (this.event.indoor) {
            addParam("ENVIRONMENT", "indoor");
        } else {
            addParam("ENVIRONMENT", "outdoor");
        }
    }

    /**
     * Null or empty text is ignored, and spaces become underscores. OtherEvent feedback is keyed
     * EVENT and all other types DESCRIPTION; for example, "weak signal" becomes
     * DESCRIPTION=weak_signal, appended after everything the constructor wrote.
     */
    public final void addDescription(String s) {
        if (s != null) {
            if (s.length() > 0) {
                String s_2 = s.replaceAll(" ", "_");
                if (((FeedbackEvent) getEvent()).type == FeedbackEventType.OtherEvent) {
                    addParam("EVENT", s_2);
                } else {
                    addParam("DESCRIPTION", s_2);
                }
            }
        }
    }
}
