/*
 * Keeps an in-memory list of installed package names. The constructor fills it once from the
 * package manager, and package added and removed events keep it in step after that.
 */
package ch.dorlevan.nxdroid.wall.scheduling;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import ch.dorlevan.nxdroid.core.subscribers.PackageEventsSubscriber;

import java.util.ArrayList;
import java.util.List;

public final class PackageTracker implements PackageEventsSubscriber.Listener {
    /**
     * Package-private; onPackageAdded appends without checking, so a name can appear more than
     * once.
     */
    List<String> installedPackages = new ArrayList<>();
    private Context context;

    public PackageTracker(Context context) {
        this.context = context;
        loadInstalledPackages();
    }

    private void loadInstalledPackages() {
        // Flag 0 requests no extra application metadata.
        List<ApplicationInfo> installedApplications = this.context.getPackageManager().getInstalledApplications(0);
        if (!installedApplications.isEmpty()) {
            for (ApplicationInfo applicationInfo : installedApplications) {
                if (applicationInfo.packageName != null) {
                    this.installedPackages.add(applicationInfo.packageName);
                }
            }
        }
    }

    @Override // ch.dorlevan.nxdroid.core.subscribers.PackageEventsSubscriber.Listener
    public final void onPackageAdded(String str) {
        this.installedPackages.add(str);
    }

    @Override // ch.dorlevan.nxdroid.core.subscribers.PackageEventsSubscriber.Listener
    public final void onPackageRemoved(String str) {
        if (this.installedPackages.contains(str)) {
            this.installedPackages.remove(str);
        }
    }

    @Override // ch.dorlevan.nxdroid.core.subscribers.PackageEventsSubscriber.Listener
    public final void onPackageUpdated(String str) {
    }
}
