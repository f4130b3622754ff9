/*
 * Shows a detail screen for one package chosen in KillerListFragment, driven by the extras that
 * fragment sends. Two hard-coded package names each get their own animation fragment and an
 * explicit activity inside that package to open. Any other package gets a generic fragment and the
 * system's application settings list. The chosen fragment goes into the animation container, and
 * both that container and the settings button open the prepared intent.
 */
package ch.dorlevan.nxdroid.app.ui.taskKillers;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.app.ui.taskKillers.fragments.GenericTaskKillerFragment;
import ch.dorlevan.nxdroid.app.ui.taskKillers.fragments.PowerSavingFragment;
import ch.dorlevan.nxdroid.app.ui.taskKillers.fragments.SystemManagerFragment;

public class TaskKillerDetailActivity extends SectionActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_killers_detail_view);
        setToolbarTitle(R.string.task_killers_activity_detail_title);

        // The app's own name is inserted into the two package-specific descriptions. The generic
        // description uses the selected package's label instead.
        String appName = this.getResources().getString(R.string.app_name);

        Fragment animationFragment = null;
        // Final so the click listeners below can capture it. Each branch fills in either a
        // component or an action before any click can happen.
        final Intent launchIntent = new Intent();

        Intent intent = getIntent();

        String packageName = intent.getStringExtra("package");
        String name = intent.getStringExtra("appName");
        String version = intent.getStringExtra("version");

        Toolbar toolbar = (Toolbar) findViewById(R.id.Toolbar);
        if (toolbar != null) {
            // Replaces the title set above, using the same string resource as a format with the
            // package's label inserted.
            toolbar.setTitle(String.format(getResources().getString(R.string.task_killers_activity_detail_title), name));
        }

        TextView descriptionView = (TextView) findViewById(R.id.app_killer_description);

        if (packageName.equals("com.samsung.android.sm")) {
            animationFragment = new PowerSavingFragment();

            Bundle arguments = new Bundle();
            arguments.putString("version",version);
            // Only this branch passes the version name on to its fragment.
            animationFragment.setArguments(arguments);
            launchIntent.setComponent(new ComponentName(packageName, "com.samsung.android.sm.ui.battery.BatteryActivity"));

            String description = getResources().getString(R.string.smart_manager_description, appName);
            // The descriptions are string resources containing HTML markup, which Html.fromHtml
            // turns into styled text.
            descriptionView.setText( Html.fromHtml(description) );

        } else if (packageName.equals("com.huawei.systemmanager")) {
            animationFragment = new SystemManagerFragment();
            launchIntent.setComponent(new ComponentName(packageName, "com.huawei.systemmanager.optimize.process.ProtectActivity"));

            String description = getResources().getString(R.string.system_manager_description, appName);
            descriptionView.setText( Html.fromHtml(description) );
        } else {
            animationFragment = GenericTaskKillerFragment.newInstance(packageName);
            launchIntent.setAction(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);

            String description = getResources().getString(R.string.generic_killer_description, name);
            descriptionView.setText( Html.fromHtml(description) );
        }

        Button settingsButton = (Button) findViewById(R.id.killer_settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // resolveActivity returns null when no installed activity can handle the
                    // intent, and the tap then does nothing.
                    if (launchIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(launchIntent);
                    }
                } catch (Exception e) { }
            }
        });

        FrameLayout fl = (FrameLayout) findViewById(R.id.animation_container);
        fl.setClickable(true);
        // Tapping the animation area has the same effect as the settings button.
        fl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (launchIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(launchIntent);
                    }
                } catch (Exception e) { }
            }
        });


        // commitAllowingStateLoss lets the transaction go through even if the activity's state has
        // already been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.animation_container, animationFragment).commitAllowingStateLoss();

    }
}
