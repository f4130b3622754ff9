/*
 * Lets the user set the data plan notification threshold as a percent of the plan, using a SeekBar
 * from 0 to 100 held at 1 or more. updateThreshold is the single update path: it stores plan size
 * and percent, fills the threshold, min and max byte labels and the percent label, moves the seek
 * bar, and saves the percent to Settings when attached. onCreateView attaches the listener, then
 * reads both values from Settings and runs updateThreshold once to fill the view.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.datausage.assistant.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.lib.Settings;

import java.util.Locale;

public final class PlanThresholdFragment extends Fragment {
    /**
     * Plan limit in bytes, as passed to formatByteCount.
     */
    private long planSize;
    private View rootView;
    private long thresholdPercent;

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.rootView = inflater.inflate(R.layout.my_usage_settings_traffic_notifications_fragment, container, false);
        SeekBar seekBar = (SeekBar)this.rootView.findViewById(R.id.DataPlanLimitNotificationThresholdSeekBar);
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The threshold must be at least 1 %
                if(bar.getProgress() == 0) {
                    bar.setProgress(1);
                }

                // Each step while dragging already saves; the stop handler repeats the update with
                // the final value.
                PlanThresholdFragment.this.updateThreshold(PlanThresholdFragment.this.planSize, ((long)bar.getProgress()));
            }

            public final void onStartTrackingTouch(SeekBar bar) {
            }

            public final void onStopTrackingTouch(SeekBar bar) {
                PlanThresholdFragment.this.updateThreshold(PlanThresholdFragment.this.planSize, ((long)bar.getProgress()));
            }
        });
        // Read after the listener is attached but before any progress change, so the first
        // callback sees the loaded plan size.
        this.planSize = Settings.getMobileDataPlan(this.getActivity().getApplicationContext());
        this.thresholdPercent = Settings.getMobileDataPlanThreshold(this.getActivity());
        this.updateThreshold(this.planSize, this.thresholdPercent);
        return this.rootView;
    }

    public final void updateThreshold(long planLimit, long thresholdPercent) {
        this.thresholdPercent = thresholdPercent;
        this.planSize = planLimit;
        if(this.rootView != null) {
            TextView percentageView = (TextView)this.rootView.findViewById(R.id.ThresholdPercentageTextView);
            TextView minIndicator = (TextView)this.rootView.findViewById(R.id.DataPlanMinIndicator);
            TextView maxIndicator = (TextView)this.rootView.findViewById(R.id.DataPlanMaxIndicator);
            TextView thresholdText = (TextView)this.rootView.findViewById(R.id.ThresholdNumericEditText);
            SeekBar seekBar = (SeekBar)this.rootView.findViewById(R.id.DataPlanLimitNotificationThresholdSeekBar);
            // Threshold bytes are plan times percent over 100, e.g. a 10240-byte plan at 10 %
            // gives 1024, shown as "1 KB".
            thresholdText.setText(DataFormatter.formatByteCount(((long)(((double)this.planSize) * (((double)this.thresholdPercent) / 100)))));
            // Integer division drops the remainder: 10240 / 100 gives 102, shown as "102 B".
            minIndicator.setText(String.format(Locale.US, "%s", new Object[]{DataFormatter.formatByteCount(this.planSize / 100)}));
            maxIndicator.setText(String.format(Locale.US, "%s", new Object[]{DataFormatter.formatByteCount(this.planSize)}));
            percentageView.setText(String.format(Locale.US, "(%d %%)", new Object[]{Long.valueOf(this.thresholdPercent)}));
            // If progress differs, this fires onProgressChanged, which calls updateThreshold again
            // with the same values; that second setProgress changes nothing, so the calls stop.
            seekBar.setProgress(((int)this.thresholdPercent));
        }

        // Before attachment or after detachment the values are kept in fields but not saved.
        if(this.getActivity() != null) {
            Settings.setMobileDataPlanThreshold(this.thresholdPercent, this.getActivity());
        }

    }
}
