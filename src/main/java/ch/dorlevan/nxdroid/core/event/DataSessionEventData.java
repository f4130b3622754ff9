/*
 * Report for a data session event that adds downlink and uplink data technology when the report is
 * active, then always appends the event's own detail list.
 */
package ch.dorlevan.nxdroid.core.event;

import ch.dorlevan.nxdroid.core.b.NetworkStats2.Bucket;

public final class DataSessionEventData extends EventReport2 {
    public DataSessionEventData(PdpEvent event, long elapsedTime, boolean activeCall) {
        super(event, elapsedTime, activeCall);
    }

    @Override
    public final void addEventFields(Bucket nsb, boolean includeRadioInfo) {
        String str;
        if (includeRadioInfo) {
            str = "DOWNLINK_DATA_TECH";
            // Unlike the other reports, this one accepts a bucket with no stable part and writes
            // an empty value for it.
            addActiveParam(str, (nsb.stable == null || nsb.stable.downloadLimitType == null) ? null : nsb.stable.downloadLimitType.toString());
            str = "UPLINK_DATA_TECH";
            addActiveParam(str, (nsb.stable == null || nsb.stable.uploadLimitType == null) ? null : nsb.stable.uploadLimitType.toString());
        }
        // These details come before the base event details, which are appended after this method
        // returns.
        appendDetails(((PdpEvent) this.event).buildDetails());
    }
}
