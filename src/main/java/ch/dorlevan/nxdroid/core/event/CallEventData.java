/*
 * Report for a call event, always built with activeCall true; it adds the call id and, for an
 * active report, the downlink and uplink data technology.
 */
package ch.dorlevan.nxdroid.core.event;

import ch.dorlevan.nxdroid.core.b.NetworkStats2.Bucket;

public final class CallEventData extends EventReport2 {
    public CallEventData(CallEvent event) {
        // Passes an elapsed time of 0, which keeps the base constructor's user-present correction
        // possible.
        this(event, 0L);
    }

    public CallEventData(CallEvent event, long elapsedSeconds) {
        super(event, elapsedSeconds, true);
    }

    @Override
    public final void addEventFields(Bucket bucket, boolean active) {
        // CALL_ID is written whether or not the report is active, but is skipped for the -1
        // placeholder.
        if (((CallEvent) this.event).callId != -1) {
            super.addParamValue("CALL_ID", Integer.valueOf(((CallEvent) this.event).callId));
        }
        // A missing limit type is passed as null, which is written as an empty value.
        if (active) {
            addActiveParam("DOWNLINK_DATA_TECH", bucket.stable.downloadLimitType != null ? bucket.stable.downloadLimitType.toString() : null);
            String str = "UPLINK_DATA_TECH";
            String tech;
            if (bucket.stable.uploadLimitType == null) {
                tech = null;
            } else {
                tech = bucket.stable.uploadLimitType.toString();
            }
            addActiveParam(str, tech);
        }
    }
}
