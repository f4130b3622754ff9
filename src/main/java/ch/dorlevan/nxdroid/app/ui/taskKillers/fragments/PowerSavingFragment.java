/*
 * Shows a mock battery power-saving settings screen and replays a scripted demo on it.
 * onCreateView picks a layout by comparing the "version" argument with two fixed thresholds
 * through compareVersions, caches the views the demo touches, fills an example app row and starts
 * a repeating Timer. Each 14-second period creates a fresh Timer that schedules eight steps:
 * scroll down, press Details, switch to the power-saving view, press the Automatic row, show a
 * dialog, check Disable, close the dialog, then restore the start state. All view changes are
 * posted to mainContainer so they run on the UI thread; onDestroy cancels the repeating Timer.
 */
package ch.dorlevan.nxdroid.app.ui.taskKillers.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.icons.ResourceUtils;

import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A fragment that displays the Smart Manager's "Battery Power Saving page"
 */
public final class PowerSavingFragment extends Fragment {

    // Timer used to orchestrate the demo animation
    private Timer timer;

    // Main views
    private ScrollView scrollView;
    /**
     * Every demo step posts its view changes through this container, so they run on the UI thread
     * rather than on a Timer thread.
     */
    private FrameLayout mainContainer;
    /**
     * Shown in place of scrollView from the 3000 ms step until the 13000 ms step of each cycle.
     */
    private FrameLayout powerSavingView;
    /**
     * Made visible at the 5000 ms step and hidden again at the 9000 ms step.
     */
    private LinearLayout powerSavingDialog;
    private LinearLayout automaticRow;
    /**
     * This radio and autoSaveRadio are always set as a pair, so exactly one of them is checked
     * after each step that touches them.
     */
    private RadioButton disableRadio;
    private RadioButton autoSaveRadio;
    /**
     * Its text is switched between the disabled and the automatic strings, chosen by API level.
     */
    private TextView disabledSubtitle;
    private TextView saveRowText;
    /**
     * Pressed at the 2000 ms step and released at the 9000 ms step.
     */
    private Button detailsButton;


    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState)
    {
        // Inflate the view
        View rootView;

        // Version to see which UI setup do we use
        final String versionStr = getArguments().getString("version");
        // Thresholds for choosing the layout; compareVersions compares them part by part as
        // integers, not as text.
        final String v510 = "16.0.38";
        final String v600 = "16.0.51";

        // Only a result of -1 (strictly older) picks the older layout; an equal version falls
        // through. Example: "16.0.40" against "16.0.38" gives 1, then against "16.0.51" gives -1,
        // so the 6_0_0 layout is used with its power-saving section kept.
        if (compareVersions(versionStr, v510) == -1) {

            // Load layout
            rootView = inflater.inflate(R.layout.task_killers_sm_fragment_5_1_1, container, false);

        }
        else if (compareVersions(versionStr, v600) == -1) {

            // Load layout
            rootView = inflater.inflate(R.layout.task_killers_sm_fragment_6_0_0, container, false);
        }
        else {

            // Load layout
            rootView = inflater.inflate(R.layout.task_killers_sm_fragment_6_0_0, container, false);


            // Hide the power saving section
            final TextView powerSavingHeaderView =
                    (TextView) rootView.findViewById(R.id.power_saving_header_view);
            // Versions at or above the second threshold reuse the same layout but hide its
            // power-saving header and section.
            final LinearLayout powerSavingView =
                    (LinearLayout) rootView.findViewById(R.id.power_saving_view);
            powerSavingHeaderView.setVisibility(View.GONE);
            powerSavingView.setVisibility(View.GONE);


            // Change battery information text
            final TextView batteryInfoText =
                    (TextView) rootView.findViewById(R.id.battery_info_text);
            // The battery text is replaced only in this branch; the other branches keep the
            // layout's text.
            batteryInfoText.setText(getResources().getString(R.string.smart_manager_battery_info_alternative));

            // Change margin of the "Applications section"
            final TextView applicationText =
                    (TextView) rootView.findViewById(R.id.app_power_saving_header);

            // Only the top margin is set to zero; left, right and bottom are copied back from the
            // current params. The cast requires the header's parent to supply margin-capable
            // layout params.
            ViewGroup.MarginLayoutParams marginLayoutParams =
                    (ViewGroup.MarginLayoutParams) applicationText.getLayoutParams();
            marginLayoutParams.setMargins(
                    marginLayoutParams.leftMargin,
                    0,
                    marginLayoutParams.rightMargin,
                    marginLayoutParams.bottomMargin);
        }


        // Get main views
        mainContainer =(FrameLayout)rootView.findViewById(R.id.sm_main_container);
        // Both layouts must contain these ids, because the demo steps use the results without null
        // checks.
        powerSavingView = (FrameLayout)rootView.findViewById(R.id.sm_power_saving_view);
        powerSavingDialog = (LinearLayout)rootView.findViewById(R.id.power_saving_dialog);
        automaticRow = (LinearLayout)rootView.findViewById(R.id.application_row_automatic);
        disableRadio = (RadioButton)rootView.findViewById(R.id.disable_power_saving_radio_button);
        autoSaveRadio = (RadioButton)rootView.findViewById(R.id.auto_save_power_radio_button);
        disabledSubtitle = (TextView)rootView.findViewById(R.id.disabled_subtitle_text);
        saveRowText = (TextView)rootView.findViewById(R.id.save_power_row_text);
        scrollView = (ScrollView)rootView.findViewById(R.id.sm_scroll_view);

        // Set a click listener that opens the Samsung battery settings, if available
        final LinearLayout scrollViewChild = (LinearLayout)rootView.findViewById(R.id.scroll_view_child);
        // Clicking the scroll content tries to open another app's battery screen by explicit
        // component name.
        scrollViewChild.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any exception thrown while building or starting the intent is swallowed, so the
                // click then does nothing.
                try {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"));
                    // resolveActivity returns null when no installed activity matches, so
                    // startActivity is skipped instead of failing.
                    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
                catch (Exception exc) {}
            }
        });

        // Held pressed from the 2000 ms step to the 9000 ms step.
        detailsButton = (Button)rootView.findViewById(R.id.sm_details_button);


        // This task will animate the initial state and subsequent transitions
        timer = new Timer();

        // SetImage and name for the example app
        try {
            // Get the package manager
            final PackageManager packageManager = getActivity().getApplicationContext().getPackageManager();

            // Retrieve data
            final ApplicationInfo info =
                    packageManager.getApplicationInfo("com.google.android.youtube", 0);
            // Reached only when the fixed example package is installed; otherwise
            // NameNotFoundException skips the rest and the row keeps the layout's default icon and
            // name.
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


        // We override the touch listener of the scroll view, the user must not be able to
        // scroll the screen
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            // Returning true consumes every touch, so the user cannot scroll; the demo's own
            // smoothScrollTo and scrollTo calls still move the view.
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return true;
            }
        });

        // The first cycle starts after 1000 ms and then one starts every 14000 ms; the step
        // offsets below are relative to each cycle's start and the last one, at 13000 ms, ends
        // before the next cycle begins.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {


                // A new Timer, and so a new thread, for each cycle; its own last step cancels it.
                final Timer t3 = new Timer();

                // Scroll the view
                t3.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        mainContainer.post(new Runnable() {
                            @Override
                            public void run() {

                                // Asking for y equal to the view's height is clamped to the bottom
                                // of the content, which brings the Details button into view.
                                scrollView.smoothScrollTo(0, scrollView.getHeight());
                            }
                        });
                    }
                }, 1000);

                // DEMO: "Click" on the Details section
                t3.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        mainContainer.post(new Runnable() {
                            @Override
                            public void run() {

                                detailsButton.setPressed(true);
                            }
                        });

                    }
                }, 2000);

                // Show the "Power saving view"
                t3.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        mainContainer.post(new Runnable() {
                            @Override
                            public void run() {

                                // Swapping visibility replaces the whole scrolling page with the
                                // power-saving view.
                                scrollView.setVisibility(View.GONE);
                                powerSavingView.setVisibility(View.VISIBLE);
                            }
                        });

                    }
                }, 3000);

                // DEMO: "Click" on the "Automatic" row
                t3.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        mainContainer.post(new Runnable() {
                            @Override
                            public void run() {

                                // Stays pressed until the final step of the cycle releases it.
                                automaticRow.setPressed(true);
                            }
                        });

                    }
                }, 4000);

                // Show the dialog
                t3.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        mainContainer.post(new Runnable() {
                            @Override
                            public void run() {

                                powerSavingDialog.setVisibility(View.VISIBLE);
                            }
                        });

                    }
                }, 5000);

                // Check the "Disable" radio button
                t3.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        mainContainer.post(new Runnable() {
                            @Override
                            public void run() {

                                // Both radios are set explicitly instead of relying on a group to
                                // uncheck the other one.
                                disableRadio.setPressed(true);
                                autoSaveRadio.setChecked(false);
                                disableRadio.setChecked(true);
                                disableRadio.setPressed(false);
                            }
                        });

                    }
                }, 7000);

                // Hide the dialog and show the disabled state
                t3.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        mainContainer.post(new Runnable() {
                            @Override
                            public void run() {

                                powerSavingDialog.setVisibility(View.GONE);

                                // Modify battery state
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                                    // Below API level 23 (M) the alternative string is used; the
                                    // final step makes the same split for its text.
                                    disabledSubtitle.setText(
                                            getResources().getString(
                                                    R.string.smart_manager_power_saving_disabled_alternative));
                                }
                                else {

                                    disabledSubtitle.setText(
                                            getResources().getString(
                                                    R.string.smart_manager_power_saving_disabled));
                                }

                                // Hide save power section
                                saveRowText.setVisibility(View.INVISIBLE);
                                // Scroll is reset to the top while the page is hidden, so the next
                                // cycle's first step scrolls down from the top again.
                                scrollView.scrollTo(0, 0);
                                detailsButton.setPressed(false);
                            }
                        });

                    }
                }, 9000);

                // Show the settings page again
                t3.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        mainContainer.post(new Runnable() {
                            @Override
                            public void run() {

                                // Restores every view changed earlier in the cycle so the next
                                // cycle starts from the same state.
                                scrollView.setVisibility(View.VISIBLE);
                                powerSavingView.setVisibility(View.GONE);

                                autoSaveRadio.setChecked(true);
                                disableRadio.setChecked(false);
                                automaticRow.setPressed(false);

                                // Modify battery state
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                                    disabledSubtitle.setText(
                                            getResources().getString(
                                                    R.string.smart_manager_power_saving_auto_automatic_alternative));
                                }
                                else {

                                    disabledSubtitle.setText(
                                            getResources().getString(
                                                    R.string.smart_manager_power_saving_auto_automatic));
                                }

                                saveRowText.setVisibility(View.VISIBLE);
                            }
                        });

                        // Last step of this cycle, so this cycle's Timer thread can end
                        t3.cancel();
                    }
                }, 13000);

            }
        }, 1000, 14000);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling stops further cycles from being started.
        timer.cancel();
    }

    /**
     * Compare two versions expressed in the format x.x.x(.x...)
     *
     * @param version1     First version
     * @param version2     Second version
     * @return -1 if v1 < v2, 1 if v1 > v2 or v1 has more parts, otherwise zero
     */
    private static int compareVersions(final String version1, final String version2) {

        // Each Scanner splits on literal dots, so "16.0.38" yields the ints 16, 0 and 38.
        Scanner s1 = new Scanner(version1);
        Scanner s2 = new Scanner(version2);

        s1.useDelimiter("\\.");
        s2.useDelimiter("\\.");

        // Parts are compared pairwise while both strings still have an int; the first differing
        // part decides. Example: "16.0.38" against "16.0.51" gives 16=16, 0=0, 38<51, so -1.
        while (s1.hasNextInt() && s2.hasNextInt()) {

            int v1 = s1.nextInt();
            int v2 = s2.nextInt();

            if (v1 < v2) {

                return -1;
            }
            else if (v1 > v2) {

                return 1;
            }
        }
        return s1.hasNextInt() ? 1 : 0;
    }
}
