/*
 * Report for a general event that adds nothing unless the report is active. When it is active, it
 * writes data technology and, for certain event types, operator codes and names.
 */
package ch.dorlevan.nxdroid.core.event;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.b.NetworkStats2.Bucket;

public final class OperatorEventData extends EventReport2 {
    public OperatorEventData(GeneralEvent event) {
        // Defaults to no elapsed time and the core's current activity as the user-present hint.
        this(event, 0L, NxCore.coreActive);
    }

    public OperatorEventData(GeneralEvent event, boolean preemptive) {
        // preemptive is passed through as the user-present hint.
        this(event, 0L, preemptive);
    }

    public OperatorEventData(GeneralEvent eventInfo, long elapsedSeconds, boolean recentActive) {
        super(eventInfo, elapsedSeconds, recentActive);
    }

    @Override
    public final void addEventFields(Bucket stats, boolean includeRadioInfo) {
        String str;
        if (includeRadioInfo) {
            str = "DOWNLINK_DATA_TECH";
            addActiveParam(str, stats.stable.downloadLimitType != null ? stats.stable.downloadLimitType.toString() : null);
            str = "UPLINK_DATA_TECH";
            addActiveParam(str, stats.stable.uploadLimitType == null ? null : stats.stable.uploadLimitType.toString());

            // OperatorNotSupported adds only MCC and MNC, while the two roaming events below add
            // those plus the operator and SIM operator names; all other types get only the
            // technology fields.
            if (((GeneralEvent)event).type == GeneralEventType.OperatorNotSupported) {
                str = "MCC";
                addActiveParam(str, stats.stable.maxRtt);
                str = "MNC";
                addActiveParam(str, stats.stable.minBw);
            }
            switch (((GeneralEvent)event).type) {
                case RoamingActivated:
                case RoamingDeactivated:
                    addActiveParam("MCC", stats.stable.maxRtt);
                    addActiveParam("MNC", stats.stable.minBw);
                    addActiveParam("OPERATOR_NAME", stats.stable.operatorName);
                    addActiveParam("SIM_OPERATOR", stats.stable.simOperatorName);
                    return;
                default:
                    return;
            }
        }
    }
}
