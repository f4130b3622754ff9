package ch.dorlevan.nxdroid.app.wall.highlights.dataconsumed;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.common.ByteFormatter;
import ch.dorlevan.nxdroid.app.ui.selfcare.datausage.assistant.DataUsageAssistantActivity;
import ch.dorlevan.nxdroid.app.ui.widget.WidgetDataConsumed;
import ch.dorlevan.nxdroid.app.wall.highlights.HighlightBase;
import ch.dorlevan.nxdroid.app.wall.highlights.HighlightType;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.UsageCounters;
import ch.dorlevan.nxdroid.lib.util.DataPlanUtils;

import java.util.Calendar;

/**
 * Wall highlight with the mobile data used so far in the current data plan cycle, drawn on the
 * data consumed bar. Without a configured plan it offers to set one up.
 */
public final class DataConsumedView extends HighlightBase<DataConsumedView.Usage> {

    /**
     * The plan and the use of the current cycle, read off the UI thread.
     */
    public static final class Usage {
        public boolean configured;
        public long plan;
        public long threshold;
        public long consumed;
        public int totalDays;
        public int remainingDays;
    }

    private final TextView titleView;
    private final TextView infoView;
    private final WidgetDataConsumed gauge;
    private final Button setupButton;

    public DataConsumedView(Context context) {
        super(context, null);
        setOrientation(VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        titleView = new TextView(context);
        titleView.setText(R.string.data_consumed);
        titleView.setTextSize(18);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        gauge = new WidgetDataConsumed(context);
        addView(gauge, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (64 * getResources().getDisplayMetrics().density)));

        infoView = new TextView(context);
        addView(infoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setupButton = new Button(context);
        setupButton.setText(R.string.start_data_plan);
        setupButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.getContext().startActivity(new Intent(v.getContext(), DataUsageAssistantActivity.class));
            }
        });
        addView(setupButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setupButton.setVisibility(GONE);
    }

    @Override
    public HighlightType getType() {
        return HighlightType.DataConsumed;
    }

    @Override
    public void showPlaceholder() {
        gauge.setVisibility(INVISIBLE);
        setupButton.setVisibility(GONE);
        infoView.setText(R.string.loading);
    }

    @Override
    public Usage fetchData() {
        Context context = getContext();
        Usage usage = new Usage();
        usage.configured = Settings.getDataPlanConfigured(context);
        if (usage.configured) {
            usage.plan = Settings.getMobileDataPlan(context);
            usage.threshold = Settings.getMobileDataPlanThreshold(context);
            int startDay = Settings.getMobileDataPlanStartDay(context);
            Calendar now = Calendar.getInstance();
            usage.totalDays = DataPlanUtils.getPlanCycleDays(now, startDay);
            usage.remainingDays = DataPlanUtils.getLeftDaysInDataPlan(now, startDay);
            Calendar start = DataPlanUtils.getPlanFirstDay(now, startDay);
            // Uploaded bytes count only where the operator's plan counts them.
            Types.NetDirection direction = Settings.getCountUploadInDataPlan()
                    ? Types.NetDirection.Unknown : Types.NetDirection.Download;
            usage.consumed = UsageCounters.getTrafficCounter(false, start.getTime(), now.getTime(),
                    Types.ConnectivityType.Mobile, direction, true, true);
        }
        return usage;
    }

    @Override
    public void bind(Usage usage) {
        if (usage != null && usage.configured) {
            gauge.setVisibility(VISIBLE);
            setupButton.setVisibility(GONE);
            gauge.setUsage((float) usage.plan, (float) usage.consumed, usage.totalDays, usage.remainingDays,
                    (float) usage.threshold);
            infoView.setText(getResources().getString(R.string.widget_data_consumed_info,
                    ByteFormatter.formatSize(usage.consumed), ByteFormatter.formatSize(usage.plan)));
        } else {
            gauge.setVisibility(GONE);
            setupButton.setVisibility(VISIBLE);
            infoView.setText(R.string.configure_data_plan_description);
        }
    }
}
