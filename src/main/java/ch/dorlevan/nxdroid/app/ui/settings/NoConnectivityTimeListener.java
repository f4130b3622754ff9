/*
 * Connects the no-connectivity slider to the wall API settings, converting between minutes shown
 * on the slider and milliseconds stored by the API.
 */
package ch.dorlevan.nxdroid.app.ui.settings;

import ch.dorlevan.nxdroid.app.ui.settings.settingWidget.SettingOptionSeekbar;

final class NoConnectivityTimeListener implements SettingOptionSeekbar.ValueProvider {
    final ShowCardsFragment fragment;

    NoConnectivityTimeListener(ShowCardsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onValueSelected(int value) {
        // value is displayed in minutes
        long time = value * 60 * 1000;
        // For example, a slider value of 15 minutes is stored as 900000 ms.
        fragment.wallApi.settings().setNoConnectivityCheckTime(time);
    }

    @Override
    public int getValue() {
        // Reading back divides by 60000, so 900000 ms shows as 15.
        long proposedTime = fragment.wallApi.settings().getNoConnectivityCheckTime();
        // value is displayed in minutes
        return (int) proposedTime / (60 * 1000);
    }
}
