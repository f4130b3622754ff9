/*
 * Guides the user to grant usage access by showing a description that names this app and opening
 * the system usage-access settings when the content or the button is tapped. It also plays a
 * looping illustration of those settings. A Timer swaps two child fragments into the content
 * container every 4000 ms, keyed by the tags usageAccessListTag and usageAccessTag. One is a mock
 * settings list whose app row flashes pressed, and the other is a mock detail screen whose switch
 * flips on with a ripple. Both children get the resolved app name through their arguments, and
 * each runs its own one-shot Timer whose work is posted to the main thread.
 */
package ch.dorlevan.nxdroid.lib.ui;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import java.util.Timer;
import java.util.TimerTask;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class UsageAccessHowToFragment extends Fragment {

    /**
     * Settings are started from the host activity, so the result with this code arrives in that
     * activity's onActivityResult, not in this fragment.
     */
    public static final short USAGE_SETTINGS_REQUEST_CODE = 9999;
    private Timer animationTimer;
    private SettingsFragment settingsFragment;
    private SettingsListFragment settingsListFragment;

    public static UsageAccessHowToFragment newInstance() {
        return new UsageAccessHowToFragment();
    }

    private static Drawable getAppIcon(Context context) {
        // Returns null if the icon lookup throws, and callers then leave the layout's own icon in
        // place.
        Drawable appIcon = null;
        try {
            appIcon = context.getPackageManager().getApplicationIcon(context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appIcon;
    }

    private static String getAppLabel(Context context) {
        String label = null;
        try {
            final PackageManager packageManager = context.getPackageManager();
            // Used only when no app_name string resource exists. Returns null on any failure or
            // when the label is null.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            CharSequence appLabel = packageManager.getApplicationLabel(applicationInfo);
            if (appLabel != null) {
                label = appLabel.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return label;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.usage_access_how_to_fragment, container, false);

        view.findViewById(R.id.content).setOnClickListener(new UsageAccessClickListener());
        ((Button) view.findViewById(R.id.usage_access_settingsButton)).setOnClickListener(new UsageAccessClickListener());

        String appLabel;
        // Looks up app_name by name in the running app's package, so the label follows whichever
        // app embeds this fragment. A result of 0 means there is no such resource.
        final int appNameResource = getResources().getIdentifier("app_name", "string", getContext().getPackageName());
        if (appNameResource != 0) {
            try {
                appLabel = getResources().getString(appNameResource);
            } catch (Exception e) {
                e.printStackTrace();
                // Only null becomes "Unknown" below, so a failed string lookup shows an empty name
                // in the description.
                appLabel = "";
            }
        } else {
            appLabel = getAppLabel(getContext());
        }

        if (appLabel == null) appLabel = "Unknown";

        String description = String.format(getResources().getString(R.string.usage_access_how_to), appLabel);
        final TextView descriptionView = (TextView) view.findViewById(R.id.textDescription);
        descriptionView.setText(description);

        // The same Bundle is shared by both child fragments, which read its "name" key in
        // onCreateView.
        Bundle extras = new Bundle();
        extras.putString("name", appLabel);

        // The children are created once per view and reused on every swap, so each keeps its
        // arguments across replacements.
        this.settingsFragment = new SettingsFragment();
        this.settingsListFragment = new SettingsListFragment();

        settingsFragment.setArguments(extras);
        settingsListFragment.setArguments(extras);

        animationTimer = new Timer();
        // The first run is immediate and shows the list, because no list fragment is present yet.
        // After that the screens alternate, for example list at 0 ms, detail at 4000 ms and list
        // again at 8000 ms.
        animationTimer.schedule(new ShowFragmentTask(), 0, 4000);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops the swap loop, and the child fragment references are dropped with it.
        animationTimer.cancel();

        this.settingsFragment = null;
        this.settingsListFragment = null;
    }

    private final class UsageAccessClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Devices without a usage-access settings screen throw ActivityNotFoundException,
            // which is only logged, so the user stays on this screen.
            try {
                final Intent intent = new Intent();
                intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.startActivityForResult(intent, UsageAccessHowToFragment.USAGE_SETTINGS_REQUEST_CODE);
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    // Alternates between the settings list and the settings detail illustration
    private final class ShowFragmentTask extends TimerTask {

        @Override
        public final void run() {
            // Runs on the Timer's own thread, and a null activity means the fragment is detached,
            // so no swap is attempted. commitAllowingStateLoss lets the swap go ahead even after
            // the activity has saved its state.
            if (getActivity() != null) {
                final FragmentManager manager = getActivity().getSupportFragmentManager();
                // If the list tag is present, the list is showing and the detail screen replaces
                // it. Otherwise, including on the first run, the list is shown.
                if (manager.findFragmentByTag("usageAccessListTag") != null) {
                    manager.beginTransaction().replace(R.id.content, settingsFragment, "usageAccessTag").commitAllowingStateLoss();
                } else {
                    manager.beginTransaction().replace(R.id.content, settingsListFragment, "usageAccessListTag").commitAllowingStateLoss();
                }
            }
        }

    }

    /**
     * Mock of the system detail screen for this app: the name and icon fill the row, and 2000 ms
     * after the view is created the switch is turned on.
     */
    public static final class SettingsFragment extends Fragment {

        private LinearLayout switchRow;
        private Switch usageAccessSwitch;
        private Handler mainHandler;
        private Timer animationTimer;

        @Override
        public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.usage_access_settings, container, false);

            final Bundle extras = getArguments();
            // The arguments must be set before the fragment is added, and the parent sets them in
            // its onCreateView.
            String name = extras.getString("name");
            ((TextView) view.findViewById(R.id.application_name_row)).setText(name);

            final Drawable appIcon = getAppIcon(getContext());
            if (appIcon != null) {
                ((ImageView) view.findViewById(R.id.package_icon)).setImageDrawable(appIcon);
            }

            return view;
        }

        @Override
        public final void onResume() {
            super.onResume();
            // Turns the switch off each time the fragment resumes, for example after it is swapped
            // back in, so the toggle animation always starts from off.
            usageAccessSwitch.setChecked(false);
        }

        @Override
        public final void onViewCreated(final View view, final Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The timer, handler and views are set only when getView returns a view, so ToggleTask
            // is never scheduled without them.
            final View currentView = getView();
            if (currentView != null) {
                animationTimer = new Timer();
                mainHandler = new Handler(getContext().getMainLooper());

                usageAccessSwitch = (Switch) currentView.findViewById(R.id.usage_access_switch);
                switchRow = (LinearLayout) currentView.findViewById(R.id.usage_access_switch_row);
                // The one-shot 2000 ms delay falls inside the parent's 4000 ms display window, so
                // the switch flips while this screen is visible.
                animationTimer.schedule(new ToggleTask(), 2000);
            }
        }

        @Override
        public final void onDestroyView() {
            super.onDestroyView();
            if (animationTimer != null) {
                // Cancelling here keeps a pending toggle from firing after the view is gone. The
                // timer is null when onViewCreated found no view.
                animationTimer.cancel();
            }
        }

        private final class ToggleTask extends TimerTask {

            @Override
            public final void run() {
                // Timer tasks run off the main thread, so the view changes are posted to the main
                // looper.
                mainHandler.post(new Runnable() {

                    @Override
                    public final void run() {
                        float rippleX = usageAccessSwitch.getX();
                        // Centres the ripple hotspot on the switch. getWidth() / 2 is integer
                        // division, so x 100 and width 51 give 100 + 25 = 125.0.
                        float rippleXCenter = rippleX + usageAccessSwitch.getWidth() / 2;
                        float rippleY = usageAccessSwitch.getY();
                        float rippleYCenter = rippleY + usageAccessSwitch.getHeight() / 2;

                        // Requires the row background to be a RippleDrawable, because any other
                        // background makes this cast throw.
                        RippleDrawable rippleDrawable = (RippleDrawable) switchRow.getBackground();
                        rippleDrawable.setHotspot(rippleXCenter, rippleYCenter);
                        rippleDrawable.setVisible(true, true);

                        // Pressing and then at once releasing the row plays the touch ripple, and
                        // the switch is turned on between the two calls.
                        switchRow.setPressed(true);
                        usageAccessSwitch.setChecked(true);
                        switchRow.setPressed(false);
                    }

                });
            }

        }

    }

    /**
     * Mock of the system usage-access list, with one row showing this app's name and icon. The row
     * is pressed once, 3500 ms after the view is created, which is before the parent swaps to the
     * detail screen at the 4000 ms mark.
     */
    public static final class SettingsListFragment extends Fragment {

        private Handler mainHandler;
        private LinearLayout appRow;
        private Timer animationTimer;

        @Override
        public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.usage_access_settings_list, container, false);

            final Bundle extras = getArguments();
            String name = extras.getString("name");
            ((TextView) view.findViewById(R.id.app_name_list_row)).setText(name);

            final Drawable appIcon = getAppIcon(getContext());
            if (appIcon != null) {
                ((ImageView) view.findViewById(R.id.package_icon)).setImageDrawable(appIcon);
            }

            return view;
        }

        @Override
        public final void onViewCreated(final View view, final Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            final View currentView = getView();
            if (currentView != null) {
                animationTimer = new Timer();
                mainHandler = new Handler(getContext().getMainLooper());

                appRow = (LinearLayout) currentView.findViewById(R.id.application_row);
                // Runs once, not repeatedly, and each time the list is swapped back in, a new
                // view, timer and task are created.
                animationTimer.schedule(new RowPressTask(), 3500);
            }
        }

        @Override
        public final void onDestroyView() {
            super.onDestroyView();
            if (animationTimer != null) {
                // Stops a pending row press once the next swap destroys the view.
                animationTimer.cancel();
            }
        }

        private final class RowPressTask extends TimerTask {

            @Override
            public final void run() {
                mainHandler.post(new Runnable() {

                    @Override
                    public final void run() {
                        // Setting pressed and then unpressed at once flashes the row's pressed
                        // state as if it had been tapped.
                        appRow.setPressed(true);
                        appRow.setPressed(false);
                    }

                });
            }

        }

    }

}
