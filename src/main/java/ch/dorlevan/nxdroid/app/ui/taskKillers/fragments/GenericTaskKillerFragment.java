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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.icons.ResourceUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A generic fragment that displays a Task Killer's apps page.
 * Repeatedly animates a demo: presses the apps row, shows the app detail view and presses
 * the uninstall button.
 */
public final class GenericTaskKillerFragment extends Fragment {

    // Timer used to orchestrate the demo animation
    private Timer timer;

    // Timer running the steps of the current demo cycle
    private volatile Timer cycleTimer;

    // Main views
    private LinearLayout settingsAppsView;
    private LinearLayout killerRowApps;
    private LinearLayout settingsAppsDetailView;
    private Button uninstallButton;

    /**
     * Creates a new instance of this Fragment that displays the task killer passed as parameter.
     *
     * @param packageName     Package name of the killer that will be displayed
     */
    public static GenericTaskKillerFragment newInstance(final String packageName) {

        // The argument key "PACKAGE_NAME" must match the key onCreateView reads back. A fragment
        // built without this factory has no arguments to read.
        final GenericTaskKillerFragment fragment = new GenericTaskKillerFragment();
        Bundle args = new Bundle();
        args.putString("PACKAGE_NAME", packageName);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Inflates the demo page and fills it with the label, version and icon of the package passed
     * to newInstance and of a fixed example app. It then starts the repeating demo. A package that
     * is not installed only skips its own try block, and the views that block would fill keep
     * their layout contents.
     */
    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState)
    {
        // Inflate the view
        final View rootView =
                inflater.inflate(R.layout.task_killers_generic_fragment, container, false);

        // Initialize views
        settingsAppsView = (LinearLayout)rootView.findViewById(R.id.settings_apps_view);
        killerRowApps = (LinearLayout)rootView.findViewById(R.id.killer_row_apps);
        settingsAppsDetailView = (LinearLayout)rootView.findViewById(R.id.settings_apps_detail_view);
        uninstallButton = (Button)rootView.findViewById(R.id.uninstall_button);

        // Get package name
        final String taskKillerPackageName = getArguments().getString("PACKAGE_NAME");

        // Set the correct data for this task killer

        try {
            // Get the package manager
            final PackageManager packageManager = getActivity().getApplicationContext().getPackageManager();

            // Retrieve data
            final ApplicationInfo info =
                    packageManager.getApplicationInfo(taskKillerPackageName, 0);
            final CharSequence appName = packageManager.getApplicationLabel(info);

            // Set icon and title
            final ImageView killerIcon =
                    (ImageView)rootView.findViewById(R.id.selected_killer_image);
            final ImageView killerIconInfo =
                    (ImageView)rootView.findViewById(R.id.selected_killer_info_image);
            final TextView killerName =
                    (TextView)rootView.findViewById(R.id.selected_killer_name);
            final TextView killerNameInfo =
                    (TextView)rootView.findViewById(R.id.selected_killer_info_name);
            final TextView killerVersionInfo =
                    (TextView)rootView.findViewById(R.id.selected_killer_info_version);
            // getPackageInfo can also throw NameNotFoundException. It runs before the name and
            // icons are set, so a failure here leaves them as laid out.
            final String version = getResources().getString(
                    R.string.generic_toolbar_app_info_version,
                    packageManager.getPackageInfo(taskKillerPackageName, 0).versionName);
            killerVersionInfo.setText(version);

            // Both name views keep their layout text when no label is returned.
            if (appName != null) {

                killerName.setText(appName.toString());
                killerNameInfo.setText(appName.toString());
            }

            final PackageManager pm =  packageManager;
            final DisplayMetrics metrics = new DisplayMetrics();
            final WindowManager windowManager = getActivity().getWindowManager();
            final Display display = windowManager.getDefaultDisplay();
            // Icons are scaled for the density of the default display.
            display.getMetrics(metrics);

            final Drawable icon = ResourceUtils.getScaledAppIcon(
                    pm,
                    getResources(),
                    info.packageName,
                    metrics.densityDpi);
            killerIcon.setImageDrawable(icon);
            killerIconInfo.setImageDrawable(icon);
        }
        catch (final PackageManager.NameNotFoundException nexc) {
            nexc.printStackTrace();
        }

        // SetImage and name for the example app
        try {
            // Get the package manager
            final PackageManager packageManager = getActivity().getApplicationContext().getPackageManager();

            // Retrieve data
            final ApplicationInfo info =
                    packageManager.getApplicationInfo("com.google.android.youtube", 0);
            final CharSequence appName = packageManager.getApplicationLabel(info);

            // Set icon and title
            final ImageView appIcon =
                    (ImageView)rootView.findViewById(R.id.application_row_example_image);
            final TextView appName_ =
                    (TextView)rootView.findViewById(R.id.application_row_example_name);

            if (appName != null) {

                appName_.setText(appName.toString());
            }

            final PackageManager pm =  packageManager;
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

        // This task will hide the apps list (thus showing the detail info box), after some seconds
        // show again the apps list
        timer = new Timer();
        // The first cycle starts 1000 ms after creation and repeats every 7000 ms. Each cycle runs
        // its steps at 1000, 2000, 4000 and 6000 ms after its start. For example, the first tap
        // lands at 2000 ms and the apps page returns at 7000 ms, 1000 ms before the next cycle's
        // first tap. A step moved past 7000 ms would overlap the next cycle.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {

                // The steps of one cycle get their own Timer so their delays count from this
                // cycle's start.
                final Timer t3 = new Timer();
                cycleTimer = t3;


                // DEMO: "Click" on the apps button
                t3.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        // Timer tasks run on a background thread, so every view change is posted
                        // to the UI thread through settingsAppsView.
                        settingsAppsView.post(new Runnable() {
                            @Override
                            public void run() {

                                // Pressing and releasing in one UI pass stands in for a tap on the
                                // apps row. setPressed alone triggers no click listener.
                                killerRowApps.setPressed(true);
                                killerRowApps.setPressed(false);
                            }
                        });
                    }
                }, 1000);

                // Hide the settings page
                t3.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        settingsAppsView.post(new Runnable() {
                            @Override
                            public void run() {

                                // Hide the main apps view
                                settingsAppsView.setVisibility(View.GONE);
                                // Show the detail view
                                settingsAppsDetailView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }, 2000);

                // DEMO: "Click" on the uninstall button
                t3.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        settingsAppsView.post(new Runnable() {
                            @Override
                            public void run() {

                                uninstallButton.setPressed(true);
                                uninstallButton.setPressed(false);
                            }
                        });
                    }
                }, 4000);

                // Show the settings page
                t3.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        settingsAppsView.post(new Runnable() {
                            @Override
                            public void run() {

                                // Show the main apps view
                                settingsAppsView.setVisibility(View.VISIBLE);
                                // Hide the detail view
                                settingsAppsDetailView.setVisibility(View.GONE);
                            }
                        });

                        // Last step of this cycle, so its Timer thread is no longer needed
                        t3.cancel();
                    }
                }, 6000);
            }
        }, 1000, 7000);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops further demo cycles. timer is only set in onCreateView, so this relies on the view
        // having been created.
        timer.cancel();
        final Timer current = cycleTimer;
        if (current != null) {
            current.cancel();
        }
    }
}
