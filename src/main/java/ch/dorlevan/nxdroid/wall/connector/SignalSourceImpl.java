/*
 * Exposes data plan values from SettingsStore, and each plan getter returns null unless a plan is
 * configured. The cycle start always comes from the install timestamp. That is the only read that
 * needs the stored Context.
 */
package ch.dorlevan.nxdroid.wall.connector;

import android.content.Context;

import ch.dorlevan.nxdroid.core.SettingsStore;

public final class SignalSourceImpl implements SignalSource {
  private final Context context;

  public SignalSourceImpl(Context context) {
    this.context = context;
  }

  @Override
  public final Integer getBillingDay() {
    // The value is boxed through valueOf, so a configured plan always yields a non-null result.
    if (SettingsStore.isDataPlanConfigured()) {
      return Integer.valueOf(SettingsStore.getDataPlanStartDay());
    }
    return null;
  }

  @Override
  public final Long getDataLimit() {
    if (SettingsStore.isDataPlanConfigured()) {
      return Long.valueOf(SettingsStore.getDataPlan());
    }
    return null;
  }

  @Override
  public final Long getThreshold() {
    if (SettingsStore.isDataPlanConfigured()) {
      return Long.valueOf(SettingsStore.getDataPlanWarningThreshold());
    }
    return null;
  }

  @Override
  public final Long getCycleStartMillis() {
    return SettingsStore.getInstallTimestamp(this.context);
  }
}
