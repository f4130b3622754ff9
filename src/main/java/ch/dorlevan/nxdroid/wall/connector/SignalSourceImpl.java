package ch.dorlevan.nxdroid.wall.connector;

import android.content.Context;

import ch.dorlevan.nxdroid.core.SettingsStore;

public final class SignalSourceImpl implements SignalSource {
  private final Context context;

  public SignalSourceImpl(Context context) {
    this.context = context;
  }

  @Override
  public final Integer getRxLev() {
    if (SettingsStore.isDataPlanConfigured()) {
      return Integer.valueOf(SettingsStore.getDataPlanStartDay());
    }
    return null;
  }

  @Override
  public final Long getRscp() {
    if (SettingsStore.isDataPlanConfigured()) {
      return Long.valueOf(SettingsStore.getDataPlan());
    }
    return null;
  }

  @Override
  public final Long getRsrp() {
    if (SettingsStore.isDataPlanConfigured()) {
      return Long.valueOf(SettingsStore.getDataPlanWarningThreshold());
    }
    return null;
  }

  @Override
  public final Long getMobileBytes() {
    return SettingsStore.getInstallTimestamp(this.context);
  }
}
