/*
 * Shows a mock system manager row for an example app and animates its protection switch on and
 * off. onCreateView inflates the layout, caches the switch and subtitle, fills the example row's
 * icon and name, then starts a repeating Timer. Each 5-second period creates a cycle Timer that
 * turns the switch on at 2000 ms and off at 4000 ms, posting each change to the switch so it runs
 * on the UI thread. onDestroy cancels the repeating Timer.
 */
package ch.dorlevan.nxdroid.app.ui.taskKillers.fragments;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.icons.ResourceUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A fragment that displays a "system manager" page, animating an app's protection switch
 */
public final class SystemManagerFragment extends Fragment {

    // Timer used to orchestrate the app turn on/off
    private Timer timer;

    // Main views
    private Switch protectionSwitch;
    /**
     * Its text is swapped between the protected and not-protected strings together with the switch
     * state.
     */
    private TextView subtitle;

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState)
    {
        // Inflate the view
        View rootView;

        // Load layout
        rootView = inflater.inflate(R.layout.task_killers_system_manager_fragment, container, false);

        // This task will animate the toggle
        if (timer != null) {
            // A Timer left from an earlier onCreateView on this instance is cancelled, so only one
            // repeating schedule drives the switch.
            timer.cancel();
        }
        timer = new Timer();

        protectionSwitch = (Switch)rootView.findViewById(R.id.application_row_switch);
        subtitle = (TextView)rootView.findViewById(R.id.application_row_subtitle);

        // Set the example image and name for the example app
        try {
            // Get the package manager
            final PackageManager packageManager = getActivity().getApplicationContext().getPackageManager();

            // Retrieve data
            final ApplicationInfo info =
                    packageManager.getApplicationInfo("com.google.android.youtube", 0);
            // Reached only when the fixed example package is installed; otherwise
            // NameNotFoundException skips the rest and the row keeps the layout's defaults.
            final CharSequence appName = packageManager.getApplicationLabel(info);

            // Set icon and title
            final ImageView appIcon =
                    (ImageView)rootView.findViewById(R.id.application_example_image);
            final TextView appName_ =
                    (TextView)rootView.findViewById(R.id.application_example_name);

            if (appName != null) {

                appName_.setText(appName.toString());
            }

            final PackageManager pm =  packageManager;
            // The icon is scaled for the default display's density, which getMetrics writes into
            // this object.
            final DisplayMetrics metrics = new DisplayMetrics();
            final WindowManager windowManager = getActivity().getWindowManager();
            final Display display = windowManager.getDefaultDisplay();
            display.getMetrics(metrics);

            final Drawable icon = ResourceUtils.getScaledAppIcon(
                    pm,
                    getResources(),
                    info.packageName,
                    metrics.densityDpi);
            appIcon.setImageDrawable(icon);
        }
        catch (final PackageManager.NameNotFoundException nexc) {
            nexc.printStackTrace();
        }


        // Cycles start at 1000 ms and then every 5000 ms. With the on step at +2000 and the off
        // step at +4000, the switch stays on for 2000 ms and off for 3000 ms before the next cycle
        // turns it on at +7000.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {

                // A fresh Timer, and so a fresh thread, for each cycle.
                final Timer t3 = new Timer();

                // Turn on the app's switch
                t3.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        protectionSwitch.post(new Runnable() {
                            @Override
                            public void run() {

                                protectionSwitch.setPressed(true);
                                protectionSwitch.setChecked(true);
                                subtitle.setText(getResources().getString(R.string.system_manager_protected));
                            }
                        });
                    }
                }, 2000);

                // Turn off the app's switch
                t3.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        // Last step of this cycle, so its timer thread ends here.
                        t3.cancel();

                        // Cancelling t3 just before does not stop this task, which is already
                        // running, so the off change is still posted.
                        protectionSwitch.post(new Runnable() {
                            @Override
                            public void run() {

                                protectionSwitch.setPressed(false);
                                protectionSwitch.setChecked(false);
                                subtitle.setText(getResources().getString(R.string.system_manager_not_protected));
                            }
                        });
                    }
                }, 4000);
            }
        }, 1000, 5000);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling stops further cycles from being started.
        timer.cancel();
    }
}
