/*
 * Checks how much home-network traffic has been used since the current data-plan period began.
 * When that usage crosses the configured warning percentage or the plan limit, it raises an event
 * once. The plan size, start day, warning percentage and "reached" flags live in SettingsStore,
 * and the counters come from the traffic recorder. Events go out through
 * DeviceStatsAgent.reportEvent. Each flag keeps its event from firing again until usage falls back
 * below that level. Each run is bracketed by cacheManager begin and end events, whether or not a
 * plan is configured.
 */
package ch.dorlevan.nxdroid.core.export;

import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.event.GeneralEventType;
import ch.dorlevan.nxdroid.core.model.CoreLinkState;
import ch.dorlevan.nxdroid.core.model.TrafficCounters;

import java.util.Calendar;
import java.util.Date;

public final class DataPlanRunnable implements Runnable {
    final DeviceStatsAgent agent;

    public DataPlanRunnable(DeviceStatsAgent agent) {
        this.agent = agent;
    }

    @Override
    public final void run() {
        agent.core.cacheManager.beginEvent("DeviceStatsAgent.DataPlanStats");
        if (SettingsStore.isDataPlanConfigured() && agent.core.persistence.clientRegistry.getCurrentClient() != null) {
            // Sum the traffic since the start of the current data plan period
            Calendar c = Calendar.getInstance();
            Date to = new Date(System.currentTimeMillis());
            Date from = new Date(System.currentTimeMillis());
            int dataPlanStartDay = SettingsStore.getDataPlanStartDay();
            c.setTime(to);
            // If today is before the start day, the period began last month. With start day 15,
            // today 10 March gives 15 February, and today 20 March gives 15 March. The time of day
            // is kept from now.
            if (c.get(Calendar.DAY_OF_MONTH) < dataPlanStartDay) {
                c.add(Calendar.MONTH, -1);
            }
            // Calendar.getInstance is lenient, so a start day past the month's length rolls into
            // the next month. For example, day 31 in a 30-day month becomes the 1st.
            c.set(Calendar.DAY_OF_MONTH, dataPlanStartDay);
            from = c.getTime();
            TrafficCounters counters = agent.core.persistence.trafficRecorder.getTotal(from, to, CoreLinkState.HOME);
            long trafficCount = 0L;
            boolean countsUpload = NxConfig.operatorDataPlanCountsUpload;
            // Downloads always count toward the plan; uploads are added only when the operator
            // config says they count.
            trafficCount += counters.twoGDown + counters.threeGDown + counters.fourGDown + counters.unknownDown;
            if (countsUpload) {
                trafficCount += counters.twoGUp + counters.threeGUp + counters.fourGUp + counters.unknownUp;
            }

            long dataPlanThreshold = SettingsStore.getDataPlan();
            long dataPlanWarningThreshold = SettingsStore.getDataPlanWarningThreshold();
            // The comparison is strict, so usage exactly equal to the plan size does not trigger
            // the limit event.
            if (trafficCount > dataPlanThreshold) {
                if (!SettingsStore.isDataPlanLimitReached()) {
                    agent.core.appContext.logger.log("Data plan limit reached event");
                    agent.reportEvent(GeneralEventType.DataPlanLimitReached, trafficCount);
                    SettingsStore.setDataPlanLimitReached(true);
                }
            } else {
                // Being under the limit clears the flag, so the limit event can fire again in a
                // later period.
                SettingsStore.setDataPlanLimitReached(false);
                // The warning threshold is a percentage of the plan, computed in double. With a
                // plan of 1,000,000 and a warning of 80, the event fires above 800,000.
                if (trafficCount > dataPlanThreshold * dataPlanWarningThreshold * 0.01) {
                    if (!SettingsStore.isDataPlanThresholdReached()) {
                        agent.core.appContext.logger.log("Data plan threshold reached event");
                        agent.reportEvent(GeneralEventType.DataPlanThresholdReached, trafficCount);
                        SettingsStore.setDataPlanThresholdReached(true);
                    }
                } else {
                    SettingsStore.setDataPlanThresholdReached(false);
                }
            }
        }
        agent.core.cacheManager.endEvent("DeviceStatsAgent.DataPlanStats");
    }
}
