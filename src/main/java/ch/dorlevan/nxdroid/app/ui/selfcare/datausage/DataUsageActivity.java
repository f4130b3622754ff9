/*
 * Shows the data usage screen: it hosts DataUsageFragment under the tag "Data Usage" and opens
 * DataUsageAssistantActivity with request code 1, either on first open when no plan is configured
 * or from the settings menu item. When the assistant returns RESULT_OK, the fragment found by that
 * tag reloads the plan usage. On API 21 and up, missing usage-stats access sends the user to a
 * how-to screen instead.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.datausage;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.NxDroidApp;
import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.app.ui.selfcare.datausage.assistant.DataUsageAssistantActivity;
import ch.dorlevan.nxdroid.app.ui.selfcare.datausage.overview.DataUsageFragment;
import ch.dorlevan.nxdroid.app.wall.highlights.appusageaccess.UsageStatsAccessHowToActivity;
import ch.dorlevan.nxdroid.icons.EventTracker;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.util.UsageStatsPermissions;

public class DataUsageActivity extends SectionActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NxDroidApp app = (NxDroidApp) getApplication();
        // When the app is not initialized, no layout is set and the list returned by getFragments
        // is cleared instead.
        if (!app.initialized.get()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager != null) {
                if (fragmentManager.getFragments() != null) {
                    fragmentManager.getFragments().clear();
                }
            }
        } else {
            setContentView(R.layout.my_usage_activity);
            setupToolbar(R.string.my_data_usage, true);
            // finish() does not end onCreate, so the lines below still run and may also start the
            // assistant and add the fragment.
            if (Build.VERSION.SDK_INT >= 21 && UsageStatsPermissions.isUsageStatsSettingAvailable(this) && !UsageStatsPermissions.isUsageStatsSettingGranted(this)) {
                startActivity(new Intent(this, UsageStatsAccessHowToActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }

            // The null check keeps the assistant from opening again when the activity is recreated
            // from saved state.
            if (!Settings.getDataPlanConfigured(this) && savedInstanceState == null) {
                startActivityForResult(new Intent(this, DataUsageAssistantActivity.class), 1);
            }

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.UsageContainer, new DataUsageFragment(), "Data Usage");
            ft.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 4 is the one matched in onOptionsItemSelected.
        menu.add(0, 4, 1, getString(R.string.my_data_usage_settings));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case 4:
                EventTracker.sendEvent("Data Usage", "Click", "onConfigureThresholdsClicked");
                startActivityForResult(new Intent(this, DataUsageAssistantActivity.class), 1);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
           if (resultCode == RESULT_OK) {
                // The tag must match the one used in onCreate; if no fragment is found, nothing is
                // reloaded.
                DataUsageFragment fragment = (DataUsageFragment) getSupportFragmentManager().findFragmentByTag("Data Usage");
                if (fragment != null) {
                    fragment.loadPlanUsage();
                }
            }
        }
    }
}
