/*
 * Predicts whether the configured data plan will be used up before the billing cycle ends.
 * meetsCriteria reads the plan limit, billing day and cycle traffic, then compares the average
 * daily usage with the highest daily rate the remaining allowance permits. It keeps the results in
 * fields that generateReport persists and turns into a card bundle. A counter in settingsStore
 * counts consecutive bad predictions, so a warning appears only after enough of them; a good
 * prediction shows a card only if the last stored one for the cycle was bad. The scheduling
 * methods plan runs at 8:00, relative to the last run time that execute saves.
 */
package ch.dorlevan.nxdroid.wall.logic.impl;

import android.os.Bundle;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.PeriodicLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.PredictDataPlanUsageDBLogic;
import ch.dorlevan.nxdroid.wall.scheduling.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PredictDataPlanUsageCardLogic extends PeriodicLogic {

    private static final List<EventType> supportedCardTypes = new ArrayList<>(
            Collections.singletonList(
                    EventType.DataPlanConfigured
            )
    );
    private final PredictDataPlanUsageDBLogic dbLogic;

    /**
     * The prediction fields are filled by meetsCriteria and read by generateReport, so a report
     * reflects the last meetsCriteria run that reached the prediction branch.
     */
    private Long dataPlanBytes = 0L;
    private Long usedBytes = 0L;
    private Integer billingDay;
    private Long cycleStartMillis;
    private Long depletionTime = 0L;
    private Boolean isGood;
    private Long consumedBytes = 0L;

    public PredictDataPlanUsageCardLogic(PredictDataPlanUsageDBLogic dbLogic, WallManager.Services appContext) {
        super(appContext);
        this.dbLogic = dbLogic;
    }

    public PredictDataPlanUsageCardLogic(PredictDataPlanUsageDBLogic dbLogic, WallManager wallManager) {
        this(dbLogic, wallManager.services);
    }

    /**
     * Returns the total traffic in bytes from the start of the current billing cycle until now, or
     * 0 when the billing day or data limit is not configured.
     */
    private long getDaysUsed() {
        long daysUsed = 0;
        Integer billingDay = environment.connectors.dataPlan.getBillingDay();
        Long dataPlanBytes = environment.connectors.dataPlan.getDataLimit();
        if ((billingDay != null) && (dataPlanBytes != null)) {
            Calendar endCal = environment.clock.getCalendar();
            Date cycleEnd = endCal.getTime();
            Calendar startCal = CalendarUtils.getCycleStartDate(endCal, billingDay);
            Date cycleStart = startCal.getTime();

            daysUsed = environment.connectors.traffic.getTotalTraffic(cycleStart, cycleEnd);
        }

        return daysUsed;
    }

    @Override
    public final void generateReport(CardLogic.ReportListener2 listener) {
        Bundle card = null;

        // Persists the prediction. A negative id means nothing was stored, and the listener then
        // receives null.
        int id = dbLogic.createPredictDataPlanUsage(cycleStartMillis, usedBytes, dataPlanBytes, isGood, depletionTime, consumedBytes, environment.clock.currentTimeMillis());
        if (id >= 0) {
            card = new Bundle();
            card.putInt("CARD_TYPE", CardType.PredictDataPlanUsage.getValue());
            card.putLong("TIMESTAMP", environment.clock.currentTimeMillis());
            card.putBoolean("IS_GOOD", isGood);
            if (!isGood) {
                // Example: a predicted 12 GB against a 10 GB plan gives (1.2 - 1) * 100 = 20, so
                // DATA_PERCENT_EXCEEDED is 20.
                float consumedPercentDiff = (((float) consumedBytes / (float) dataPlanBytes) - 1) * 100;
                card.putLong("DATA_PERCENT_EXCEEDED", Math.round(consumedPercentDiff));
            }
        }

        listener.onReport(card);
    }

    @Override
    public final boolean isEligible() {
        return true;
    }

    @Override
    public final boolean meetsCriteria(CardEvent event, int from) {
        boolean criteriaMet = false;

        dataPlanBytes = environment.connectors.dataPlan.getDataLimit();
        billingDay = environment.connectors.dataPlan.getBillingDay();
        usedBytes = getDaysUsed();

        // Predicts only when the plan is configured and usage has not already passed the limit.
        // Otherwise the fields and the counter stay as they were and false is returned.
        if ((billingDay != null) && (dataPlanBytes != null) && (usedBytes <= dataPlanBytes)) {
            // Counts this run as a bad one in advance. The value is written back at the end of the
            // block, either as this count or reset to 0.
            int failCount = environment.settingsStore.getPredictUsageCountDays() + 1;
            Calendar c = environment.clock.getCalendar();
            Calendar cycleStart = CalendarUtils.getCycleStartDate(c, billingDay);
            cycleStartMillis = cycleStart.getTimeInMillis();

            Long minRate = environment.connectors.traffic.getTodayTraffic();
            int cycleLength = CalendarUtils.getCycleLength(c, billingDay);
            int daysUsed = CalendarUtils.getDaysElapsedInCycle(c, billingDay);
            // The + 1 counts today as a remaining day.
            int daysRemaining = CalendarUtils.getDaysRemaining(c, billingDay) + 1;
            // Because usedBytes <= dataPlanBytes here, this is the allowance still left.
            Long dataLeft = Math.abs(usedBytes - dataPlanBytes);

            // if it's the first day of the cycle, consider it as one day for the
            // calculations below
            long rateDays = daysUsed - 1 == 0 ? 1 : daysUsed - 1;

            // Example: 3 GB used with daysUsed 4 gives rateDays 3 and an average of 1 GB/day. With
            // 7 GB left over 10 days, the maximum is 0.7 GB/day and consumedBytes is 3 + 10 = 13
            // GB, so the prediction is bad unless today's traffic is at most 0.7 GB.
            float avgConsumptionRate = (float) usedBytes / rateDays;
            float maxConsumptionRate = (float) dataLeft / (float) daysRemaining;

            consumedBytes = (long) (usedBytes + avgConsumptionRate * daysRemaining);
            isGood = (avgConsumptionRate <= maxConsumptionRate) || (minRate <= maxConsumptionRate);

            if (!isGood) {
                float diff = 0;
                if (maxConsumptionRate > 0) {
                    // Continuing the example: (1.0 - 0.7) / 0.7 * 100 is about 42.9, ceil(42.9 /
                    // 16.67) = 3, and maxFailCount is 4. When no allowance is left,
                    // maxConsumptionRate is 0, diff stays 0 and seven bad runs are needed.
                    diff = (avgConsumptionRate - maxConsumptionRate) / maxConsumptionRate * 100f;
                }
                // the worse the prediction, the fewer failed runs are needed before the card is shown
                int maxFailCount = 7 - (int) Math.ceil(diff / 16.666666f);
                if (failCount < maxFailCount) {
                    criteriaMet = false;
                } else {
                    // Days until the allowance runs out at the average rate: 7 GB / 1 GB = 7, then
                    // daysUsed becomes 7 + 4 - 1 = 10 days after the cycle start.
                    float daysRemainingFull = (dataPlanBytes - usedBytes) / avgConsumptionRate;
                    daysUsed = (int) daysRemainingFull + daysUsed - 1;
                    // depletion time is limited to end of cycle
                    daysUsed = daysUsed < cycleLength ? daysUsed : cycleLength - 1;
                    cycleStart.add(Calendar.DAY_OF_YEAR, daysUsed);
                    depletionTime = cycleStart.getTimeInMillis();
                    criteriaMet = true;
                    // Resetting after a card is shown makes the next warning wait for a fresh
                    // streak of bad runs.
                    failCount = 0;
                }
            } else {
                // reset the counter; a card is only shown if the last prediction was bad
                failCount = 0;
                if (consumedBytes <= dataPlanBytes) {
                    // A good prediction produces a card only when the last stored prediction in
                    // this cycle, up to now, was bad.
                    criteriaMet = dbLogic.isLastPredictionBad(cycleStartMillis, c.getTimeInMillis());
                }
            }

            environment.settingsStore.setPredictUsageCountDays(failCount);
        }

        return criteriaMet;
    }

    @Override
    public final List<EventType> getTriggers() {
        return supportedCardTypes;
    }

    @Override
    public final long getLastRunTime() {
        return environment.settingsStore.getPredictUsageTimestamp();
    }

    @Override
    public final void execute() {
        // The saved time feeds getLastRunTime, which getWindowMillis and getScheduledCalendar
        // build on.
        environment.settingsStore.setPredictUsageTimestamp(environment.clock.currentTimeMillis());
    }

    @Override
    public final long getWindowMillis() {
        // Stays Long.MAX_VALUE when no billing day is configured.
        long window = Long.MAX_VALUE;

        billingDay = environment.connectors.dataPlan.getBillingDay();
        if (billingDay != null) {
            window = getLastRunTime();
            // Cycle length is measured from 8:00 on the day before the last run. A 30-day cycle
            // gives 30 * 86,400,000 = 2,592,000,000 ms.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(window);
            cal.add(Calendar.DAY_OF_MONTH, -1);
            cal.set(Calendar.HOUR_OF_DAY, 8);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            int days = CalendarUtils.getCycleLength(cal, billingDay);
            window = days * 24L * 60L * 60L * 1000L;
        }

        return window;
    }

    @Override
    public final Calendar getScheduledCalendar() {
        Calendar scheduledCalendar = Calendar.getInstance();
        long lastSchedTime = getLastRunTime();
        scheduledCalendar.setTimeInMillis(lastSchedTime);
        final Integer billingDay = environment.connectors.dataPlan.getBillingDay();
        final Long dataPlan = environment.connectors.dataPlan.getDataLimit();
        if ((billingDay != null) && (dataPlan != null)) {
            Long daysUsed = getDaysUsed();
            // Compares bytes used in the cycle with the plan limit in bytes.
            if (daysUsed > dataPlan) {
                // over the plan: skip ahead a month
                scheduledCalendar.add(Calendar.DAY_OF_MONTH, billingDay);
                scheduledCalendar.add(Calendar.MONTH, 1);
            } else {
                scheduledCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            scheduledCalendar.set(Calendar.HOUR_OF_DAY, 8);
            scheduledCalendar.set(Calendar.MINUTE, 0);
            scheduledCalendar.set(Calendar.SECOND, 0);
            scheduledCalendar.set(Calendar.MILLISECOND, 0);
        } else {
            // An unconfigured plan pushes the scheduled time to the largest possible value.
            scheduledCalendar.setTimeInMillis(Long.MAX_VALUE);
        }

        return scheduledCalendar;
    }
}
