/*
 * Answers data-plan and billing-cycle queries from values held by the mock manager. A value stored
 * under one of these keys with a type other than the one cast to raises ClassCastException.
 */
package ch.dorlevan.nxdroid.wall.accessors.mock;

import ch.dorlevan.nxdroid.wall.mock.MockManager;
import ch.dorlevan.nxdroid.wall.connector.SignalSource;

/**
 * Each getter returns the mock value under the key it reads.
 */
public final class DataPlanSettings implements SignalSource {
    private MockManager holder;

    public DataPlanSettings(MockManager mockManager) {
        this.holder = mockManager;
    }

    @Override
    public final Integer getBillingDay() {
        return (Integer) this.holder.getValue("DATA_PLAN_START_DAY");
    }

    @Override
    public final Long getDataLimit() {
        return (Long) this.holder.getValue("CELLULAR_MONTH_DATA_PLAN");
    }

    @Override
    public final Long getThreshold() {
        return (Long) this.holder.getValue("DATA_PLAN_WARNING_THRESHOLD");
    }

    /**
     * Unlike the other getters, this one never returns null: an unset INSTALL_TIMESTAMP gives 0.
     */
    @Override
    public final Long getCycleStartMillis() {
        Long l = (Long) this.holder.getValue("INSTALL_TIMESTAMP");
        if (l == null) {
            l = 0L;
        }
        return l;
    }
}
