package ch.dorlevan.nxdroid.app.wall.highlights.appusageaccess;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.wall.highlights.HighlightBase;
import ch.dorlevan.nxdroid.app.wall.highlights.HighlightType;
import ch.dorlevan.nxdroid.icons.ResourceUtils;
import ch.dorlevan.nxdroid.lib.util.UsageStatsPermissions;

/**
 * Wall highlight warning that usage access is missing; its button opens the how-to screen.
 */
public final class UsageStatsAccessView extends HighlightBase<Boolean> {

    private final TextView titleView;
    private final TextView textView;
    private final Button howButton;

    public UsageStatsAccessView(Context context) {
        super(context, null);
        setOrientation(VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        titleView = new TextView(context);
        titleView.setText(R.string.app_usage_access_notification_title);
        titleView.setTextSize(18);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        textView = new TextView(context);
        textView.setText(ResourceUtils.getStringById(context, R.string.app_usage_access_notification_subtitle));
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        howButton = new Button(context);
        howButton.setText(R.string.app_usage_access_how);
        howButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.getContext().startActivity(new Intent(v.getContext(), UsageStatsAccessHowToActivity.class));
            }
        });
        addView(howButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public HighlightType getType() {
        return HighlightType.AppUsageAccessWarning;
    }

    @Override
    public void showPlaceholder() {
        howButton.setEnabled(false);
    }

    /**
     * Whether usage access is granted by now.
     */
    @Override
    public Boolean fetchData() {
        return UsageStatsPermissions.isUsageStatsSettingGranted(getContext());
    }

    @Override
    public void bind(Boolean granted) {
        howButton.setEnabled(true);
        // Once access is granted there is nothing left to do.
        howButton.setVisibility(Boolean.TRUE.equals(granted) ? GONE : VISIBLE);
    }
}
