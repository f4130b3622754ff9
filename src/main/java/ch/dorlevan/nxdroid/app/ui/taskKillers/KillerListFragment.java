/*
 * Builds a list with one row for each package named by getAppKillers that is installed on the
 * device, showing its icon, label and a mark for system apps. Packages the package manager cannot
 * find are skipped. If none is found, a message for that case is shown instead. Each row's
 * configure button opens TaskKillerDetailActivity with the package name, label and version name as
 * extras. packageManager is set before any row is built and is then used by getAppLabel.
 */
package ch.dorlevan.nxdroid.app.ui.taskKillers;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.icons.ResourceUtils;
import ch.dorlevan.nxdroid.lib.NxDroid;

public final class KillerListFragment extends Fragment {

    private PackageManager packageManager;

    public static KillerListFragment create() {
        return new KillerListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.task_killers_list_fragment, container, false);

        LinearLayout killerContainer = (LinearLayout) view.findViewById(R.id.task_killers_list);

        // Screen density is read once and passed to ResourceUtils so each icon is scaled for this
        // display.
        DisplayMetrics metrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        packageManager = this.getActivity().getApplicationContext().getPackageManager();
        Resources resources = getResources();

        boolean hasInstalled = false;

        for (String s : NxDroid.sharedInstance().getWallAPI().getAppKillers()) {
            ApplicationInfo app = null;
            try {
                // Throws NameNotFoundException for a package that is not installed. The catch
                // below then skips the package without adding a row.
                app = packageManager.getApplicationInfo(s, 0);

                // Inflated without a parent, so the row root's layout_ attributes are not applied.
                // addView gives it the container's default layout parameters instead.
                View killerLayout = getActivity().getLayoutInflater().inflate(R.layout.task_killers_list_row, null);

                ImageView icon = (ImageView) killerLayout.findViewById(R.id.killer_icon);
                Drawable image = ResourceUtils.getScaledAppIcon(packageManager, resources, app.packageName, metrics.densityDpi);
                icon.setImageDrawable(image);

                TextView title = (TextView) killerLayout.findViewById(R.id.task_killer_name);
                title.setText(getAppLabel(app));

                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    TextView systemTitle = (TextView) killerLayout.findViewById(R.id.task_killer_system);
                    systemTitle.setVisibility(View.VISIBLE);
                }

                final ApplicationInfo appInfo = app;
                // Looked up when the row is built, not on click. If this lookup throws, the row is
                // dropped as well, because addView comes later in the same try.
                final PackageInfo packageInfo = packageManager.getPackageInfo(appInfo.packageName, 0);

                Button settingButton = (Button) killerLayout.findViewById(R.id.configure_button);
                settingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent broadcastIntent = new Intent(KillerListFragment.this.getContext(), TaskKillerDetailActivity.class);
                        // These extra keys must match the ones TaskKillerDetailActivity reads.
                        broadcastIntent.putExtra("package", appInfo.packageName);
                        broadcastIntent.putExtra("appName", getAppLabel(appInfo) );
                        broadcastIntent.putExtra("version", packageInfo.versionName);
                        startActivity(broadcastIntent);
                    }
                });

                killerContainer.addView(killerLayout);
                // Set only after a row is actually added, so the empty-list message appears only
                // when every package was skipped.
                hasInstalled = true;

            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        if (!hasInstalled) {
            TextView emptyKillers = (TextView) view.findViewById(R.id.task_killers_list_uninstalled);
            emptyKillers.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Falls back to the package name when the package manager gives no label.
     */
    private String getAppLabel(ApplicationInfo pi) {
        String title = pi.packageName;
        CharSequence label = packageManager.getApplicationLabel(pi);
        if (label != null) {
            title = label.toString();
        }
        return title;
    }
}
