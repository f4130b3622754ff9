package ch.dorlevan.nxdroid.app.wall.highlights.appusageaccess;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.lib.ui.UsageAccessHowToFragment;
import ch.dorlevan.nxdroid.lib.util.UsageStatsPermissions;

/**
 * Explains how to grant usage access (UsageAccessHowToFragment) and opens the system screen for it.
 * It closes itself once the user comes back from that screen with access granted.
 */
public class UsageStatsAccessHowToActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usage_access_how_to_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.Toolbar);
        toolbar.setTitle(R.string.app_usage_access_notification_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, UsageAccessHowToFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UsageAccessHowToFragment.USAGE_SETTINGS_REQUEST_CODE
                && UsageStatsPermissions.isUsageStatsSettingGranted(this)) {
            finish();
        }
    }
}
