/*
 * Settings hub screen that, once the application reports it is initialized, wires each section row
 * to open its own screen. Four rows (data, connectivity test, apps, device) open
 * CardSettingsActivity and pass a CardCategory extra to pick the cards shown. General, speed test
 * and about each open a dedicated activity. The about text is also rewritten through ResourceUtils
 * before display. When the application is not initialized, no layout is set and no row is wired.
 */
package ch.dorlevan.nxdroid.app.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.NxDroidApp;
import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.icons.ResourceUtils;
import ch.dorlevan.nxdroid.wall.logic.CardCategory;

public class SettingsActivity extends SectionActivity {

    /**
     * Extra key under which the chosen CardCategory enum is put; enums are Serializable, so it
     * travels through the Intent as a Serializable extra.
     */
    private final String cardCategoryKey = "CARD_CATEGORY";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipping the layout here means none of the findViewById calls below run, so an
        // uninitialized start shows no rows.
        if (!((NxDroidApp)getApplication()).initialized.get()) {
            // Not initialized yet: drop any restored fragments
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager != null && fragmentManager.getFragments() != null) {
                fragmentManager.getFragments().clear();
            }
        }else {
            setContentView(R.layout.settings_activity);

            setToolbarTitle(R.string.settings);

            ((ViewGroup) findViewById(R.id.generalSettings)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsActivity.this, GeneralSettingsActivity.class);
                    startActivity(intent);
                }
            });

            ((ViewGroup) findViewById(R.id.dataSettings)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsActivity.this, CardSettingsActivity.class);
                    // Data, ConnectivityTest, Apps and Device rows all share CardSettingsActivity
                    // and differ only in this category extra.
                    intent.putExtra(cardCategoryKey, CardCategory.Data);
                    startActivity(intent);
                }
            });

            ((ViewGroup) findViewById(R.id.speedTestSettings)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsActivity.this, SpeedTestSettingsActivity.class);
                    startActivity(intent);
                }
            });

            ((ViewGroup) findViewById(R.id.connectivityTestSettings)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsActivity.this, CardSettingsActivity.class);
                    intent.putExtra(cardCategoryKey, CardCategory.ConnectivityTest);
                    startActivity(intent);
                }
            });

            ((ViewGroup) findViewById(R.id.appsSettings)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsActivity.this, CardSettingsActivity.class);
                    intent.putExtra(cardCategoryKey, CardCategory.Apps);
                    startActivity(intent);
                }
            });

            ((ViewGroup) findViewById(R.id.deviceSettings)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsActivity.this, CardSettingsActivity.class);
                    intent.putExtra(cardCategoryKey, CardCategory.Device);
                    startActivity(intent);
                }
            });

            TextView aboutText=(TextView)findViewById(R.id.about_text);
            // The text set by the layout is read back, passed through
            // ResourceUtils.resolveResourceRefs with the application context, and the result
            // replaces it, once per creation.
            aboutText.setText(ResourceUtils.resolveResourceRefs(getApplicationContext(), aboutText.getText().toString()));

            Button about = (Button) findViewById(R.id.about_settings);
            about.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
                    startActivity(intent);
                }
            });
        }

    }
}
