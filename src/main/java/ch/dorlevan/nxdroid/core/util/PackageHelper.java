/*
 * Resolves uids and package names to labels, icons, version names and package lists, wrapping a
 * PackageManager. Most lookups by name or uid first check the static knownUids table of
 * pseudo-uids, whose summaries stand in for entries the PackageManager cannot resolve, and only
 * then ask the PackageManager. Where a PackageManager call catches a RuntimeException, the field
 * is replaced by a fresh manager from the core's context and the call returns its default (null,
 * -1 or the package name), so a later call uses the new instance. reportedMissing limits the
 * not-found log lines of getIconForPackage, getPackageInfo and getNameForUid to one per package.
 */
package ch.dorlevan.nxdroid.core.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Process;
import android.util.DisplayMetrics;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.model.TrafficSummary;
import ch.dorlevan.util.Strings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PackageHelper {
    /**
     * Static table shared by every helper and filled once at class load through a double-brace
     * anonymous HashMap subclass. The negative keys are the three tethering pseudo-uids that
     * isTetheringUid recognises, and the others are fixed system uids. The summaries' packageName
     * and appName are what the lookups below match and return.
     */
    static HashMap<Integer, TrafficSummary> knownUids = new HashMap<Integer, TrafficSummary>() {{
        put(-5, new TrafficSummary(-5, "Wifi Tethering & portable hotspot", "tethering.wifi"));
        put(-6, new TrafficSummary(-6, "Bluetooth Tethering & portable hotspot", "tethering.bt"));
        put(-7, new TrafficSummary(-7, "USB Tethering & portable hotspot", "tethering.usb"));

        put(0, new TrafficSummary(0, "System", "system"));
        put(1000, new TrafficSummary(1000, "Android OS", "android"));
        put(1013, new TrafficSummary(1013, "Media server", "mediaserver"));
        put(1016, new TrafficSummary(1016, "VPN services", "vpn"));
    }};

    /**
     * Package names already logged as not found. It grows by one entry per distinct missing
     * package and is never cleared, so each name is logged only once for the lifetime of this
     * helper.
     */
    private Set<String> reportedMissing = new HashSet<>();
    /**
     * Not final: it is replaced by a fresh PackageManager from core.context after a caught
     * RuntimeException.
     */
    private PackageManager packageManager;
    private NxCore core;

    public PackageHelper(NxCore core) {
        this.core = core;
        this.packageManager = core.context.getPackageManager();
    }

    public static TrafficSummary getKnownEntry(int uid) {
        return knownUids.get(uid);
    }

    /**
     * Matches exactly the three negative keys of knownUids, so a fixed system uid such as 1016
     * gives false.
     */
    public static boolean isTetheringUid(int uid) {
        List<Integer> tetherUids = new LinkedList<Integer>(Arrays.asList(-5, -6, -7)); // Wifi, Bluetooth and USB tethering
        return tetherUids.contains(uid);
    }

    /**
     * A known pseudo-package returns the icon stored in its summary without touching the
     * PackageManager. Otherwise the application icon is loaded. A RuntimeException refreshes the
     * manager and returns null, and a missing package returns null and logs its name once.
     */
    private Drawable getIconForPackage(String pkg) {
        Drawable icon = null;
        for (Map.Entry<Integer, TrafficSummary> entry : knownUids.entrySet()) {
            TrafficSummary trafficSummary = entry.getValue();
            if (trafficSummary.packageName.equals(pkg)) {
                return trafficSummary.icon;
            }
        }
        try {
            icon = packageManager.getApplicationIcon(pkg);
        } catch (RuntimeException ex) {
            packageManager = core.context.getPackageManager();
        } catch (PackageManager.NameNotFoundException e) {
            if (!reportedMissing.contains(pkg)) {
                core.appContext.logger.log("PackageHelper.getIconForPackage: NameNotFoundException: " + pkg);
                reportedMissing.add(pkg);
            }
        }
        return icon;
    }

    private PackageInfo getPackageInfo(String pkg) {
        // A name made only of digits, such as "1013", counts as no package and gives null before
        // any lookup.
        if (pkg.matches("\\d+")) return null;

        PackageInfo packageInfo = null;
        // A known pseudo-package gets a synthetic PackageInfo. Only the name and versionName come
        // from its summary, the version code and times are zero, and every other field keeps its
        // Java default, e.g. sharedUserLabel 0 and applicationInfo null.
        for (Map.Entry<Integer, TrafficSummary> entry : knownUids.entrySet()) {
            TrafficSummary trafficSummary = entry.getValue();
            if (trafficSummary.packageName.equals(pkg)) {
                packageInfo = new PackageInfo();
                packageInfo.packageName = trafficSummary.packageName;
                packageInfo.versionCode = 0;
                packageInfo.versionName = trafficSummary.versionName;
                packageInfo.firstInstallTime = 0;
                packageInfo.lastUpdateTime = 0;
                break;
            }
        }

        if (packageInfo != null) return packageInfo;

        try {
            packageInfo = packageManager.getPackageInfo(pkg, PackageManager.GET_GIDS);
        } catch (RuntimeException ex) {
            packageManager = core.context.getPackageManager();
        } catch (PackageManager.NameNotFoundException e) {
            if (!pkg.equals("mediaserver") && !reportedMissing.contains(pkg)) {
                core.appContext.logger.log("PackageHelper.getPackageInfo: NameNotFoundException: " + pkg);
                reportedMissing.add(pkg);
            }
        }

        return packageInfo;
    }

    /**
     * Process.myUserHandle() exists only from API 17, so older versions treat every uid as
     * belonging to the caller's user.
     */
    private static boolean isSameUser(int uid) {
        if (Build.VERSION.SDK_INT <= 16) return true;

        // Android gives each user a block of 100000 uids, so integer division yields the user id:
        // uid 1010123 gives 10 and uid 10045 gives 0. Negative pseudo-uids such as -5 also give 0.
        int userId = uid / 100000;
        return (userId == Process.myUserHandle().hashCode());
    }

    /**
     * MATCH_DEFAULT_ONLY limits matches to activities that accept CATEGORY_DEFAULT. The result is
     * null when nothing matches or when the manager threw.
     */
    public final ResolveInfo resolveActivity(Intent intent) {
        ResolveInfo resolveInfo = null;
        try {
            resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (RuntimeException ex) {
            packageManager = core.context.getPackageManager();
        }
        return resolveInfo;
    }

    /**
     * Returns the generic default activity icon unless the uid maps to exactly one package of the
     * caller's user, whose own icon is then normalised. No package (which also covers a lookup
     * that threw) or several packages sharing the uid give the default icon.
     */
    public final Drawable getAppIcon(int uid, int density) {
        Drawable icon = null;
        String[] pkgs = null;
        try {
            pkgs = packageManager.getPackagesForUid(uid);
        } catch (RuntimeException ex) {
            packageManager = core.context.getPackageManager();
        }
        if (pkgs == null || pkgs.length <= 0) {
            icon = packageManager.getDefaultActivityIcon();
        } else if (pkgs.length > 1) {
            try {
                icon = packageManager.getDefaultActivityIcon();
            } catch (RuntimeException ex) {
                packageManager = core.context.getPackageManager();
            }
        } else if (!isSameUser(uid)) {
            icon = packageManager.getDefaultActivityIcon();
        } else {
            icon = getIconForPackage(pkgs[0]);
            // Bitmap icons are only scaled down, to a square of 36, 48, 72 or 96 px for low,
            // medium, high and extra-high density. For example, a 144x144 icon at DENSITY_HIGH
            // becomes 72x72, while a 48x48 one is kept. Any other density value leaves the bitmap
            // untouched.
            if (icon != null && (icon instanceof BitmapDrawable)) {
                Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
                try {
                    int origWidth = bitmap.getWidth();
                    int origHeight = bitmap.getHeight();

                    switch (density) {
                        case DisplayMetrics.DENSITY_LOW:
                            if (origWidth > 36 || origHeight > 36) {
                                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 36, 36, true);
                                icon = new BitmapDrawable(newBitmap);
                            }
                            break;

                        case DisplayMetrics.DENSITY_MEDIUM:
                            if (origWidth > 48 || origHeight > 48) {
                                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 48, 48, true);
                                icon = new BitmapDrawable(newBitmap);
                            }
                            break;

                        case DisplayMetrics.DENSITY_HIGH:
                            if (origWidth > 72 || origHeight > 72) {
                                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 72, 72, true);
                                icon = new BitmapDrawable(newBitmap);
                            }
                            break;

                        case DisplayMetrics.DENSITY_XHIGH:
                            if (origWidth > 96 || origHeight > 96) {
                                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 96, 96, true);
                                icon = new BitmapDrawable(newBitmap);
                            }
                            break;
                    }
                } catch (IllegalArgumentException exc) {
                    // The icon still holds the unscaled drawable at this point, so a scaling
                    // failure returns the original and logs its size.
                    core.appContext.logger.log(Strings.format("Original bitmap was: %dx%d", bitmap.getWidth(), bitmap.getHeight()));
                    core.appContext.logger.log(exc);
                }
            } else if (icon != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                icon.draw(canvas);

                icon = new BitmapDrawable(bitmap);
            } else {
                // Reached for a null icon (a missing package) on any version, and for non-bitmap
                // icons below API 26; both fall back to the default activity icon.
                try {
                    icon = packageManager.getDefaultActivityIcon();
                } catch (RuntimeException ex) {
                    packageManager = core.context.getPackageManager();
                }
            }
        }
        return icon;
    }

    /**
     * A known pseudo-package returns its summary's appName without asking the PackageManager.
     */
    public final String getAppLabel(String pkg) {
        for (Map.Entry<Integer, TrafficSummary> entry : knownUids.entrySet()) {
            TrafficSummary trafficSummary = entry.getValue();
            if (trafficSummary.packageName.equals(pkg)) {
                return trafficSummary.appName;
            }
        }

        // falls back to the package name when no label can be loaded
        String appLabel = pkg;
        try {
            ApplicationInfo pinfo = packageManager.getApplicationInfo(pkg, 0);
            CharSequence label = pinfo.loadLabel(packageManager);
            // A null label yields an empty string rather than the package name.
            if (label != null) {
                appLabel = label.toString();
            } else {
                appLabel = "";
            }
        } catch (RuntimeException ex) {
            packageManager = core.context.getPackageManager();
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception ex) {
        }
        return appLabel;
    }

    /**
     * Returns null for a null package, the three pseudo names tested here, a uid of another user,
     * or a package getPackageInfo cannot find. Other known pseudo-packages get their summary's
     * versionName through the synthetic PackageInfo.
     */
    public final String getVersionName(String pkg, int uid) {
        String versionName = null;
        if (pkg != null && !pkg.equals("system") && !pkg.equals("mediaserver") && !pkg.equals("vpn") && isSameUser(uid)) {
            try {
                PackageInfo pinfo = getPackageInfo(pkg);
                if (pinfo != null) versionName = pinfo.versionName;
            } catch (Exception ex) {
            }
        }
        return versionName;
    }

    public final List<ApplicationInfo> getInstalledApplications() {
        List<ApplicationInfo> list = null;
        try {
            list = packageManager.getInstalledApplications(0);
        } catch (RuntimeException ex) {
            packageManager = core.context.getPackageManager();
        }
        return list;
    }

    /**
     * A known pseudo-package returns its table key, which can be negative. An unknown or
     * unresolvable package gives -1, which is not a key in knownUids.
     */
    public final int getUid(String pkg) {
        int uidFound = -1;
        for (Map.Entry<Integer, TrafficSummary> entry : knownUids.entrySet()) {
            int uid = entry.getKey();
            TrafficSummary trafficSummary = entry.getValue();
            if (trafficSummary.packageName.equals(pkg)) {
                return uid;
            }
        }
        try {
            ApplicationInfo pinfo = packageManager.getApplicationInfo(pkg, 0);
            uidFound = pinfo.uid;
        } catch (RuntimeException | PackageManager.NameNotFoundException ex) {
            ;
        }
        return uidFound;
    }

    /**
     * Before Lollipop, the package of the top activity of the most recent task is used. From
     * Lollipop, the first entry of getRunningAppProcesses is taken; that is a process name, which
     * can differ from a package name. An empty list makes get(0) throw, so, like any other
     * failure, it is logged and null is returned.
     */
    public final String getForegroundApp() {
        String packageName = null;
        try {
            ActivityManager activityManager = (ActivityManager) core.context.getSystemService(Context.ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);

                if (!taskInfo.isEmpty()) {
                    ComponentName componentInfo = taskInfo.get(0).topActivity;
                    packageName = componentInfo.getPackageName();
                }
            } else {
                List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
                if (processList != null) packageName = processList.get(0).processName;
            }
        } catch (Exception ex) {
            try {
                core.appContext.logger.log("EXCEPTION: PackageHelper.getForegroundApp()");
            } catch (Exception ex1) {
                ;
            }
        }
        return packageName;
    }

    /**
     * Uses the same MATCH_DEFAULT_ONLY filter as resolveActivity, and returns null when the
     * manager threw.
     */
    public final List<ResolveInfo> queryActivities(Intent intent) {
        List<ResolveInfo> list = null;
        try {
            list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (RuntimeException ex) {
            packageManager = core.context.getPackageManager();
        }
        return list;
    }

    /**
     * Unlike the other lookups, a RuntimeException here is not caught and reaches the caller. A
     * missing package is logged on every call and gives null.
     */
    public final ApplicationInfo getApplicationInfo(String pkg) {
        ApplicationInfo pinfo = null;
        try {
            pinfo = packageManager.getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            core.appContext.logger.log("EXCEPTION: PackageHelper.getApplicationInfo(" + pkg + ")");
        }
        return pinfo;
    }

    /**
     * For a uid shared by several packages, only the first name the manager returns is given.
     */
    public final String getPackageForUid(int uid) {
        String ret = null;
        TrafficSummary trafficSummary = knownUids.get(uid);
        if (trafficSummary != null) {
            ret = trafficSummary.packageName;
        } else {
            String[] pkgs = null;
            try {
                pkgs = packageManager.getPackagesForUid(uid);
            } catch (RuntimeException ex) {
                packageManager = core.context.getPackageManager();
            }
            if (pkgs != null && pkgs.length > 0) ret = pkgs[0];
        }
        return ret;
    }

    /**
     * Compares this app's signatures with those of the "android" package by their char-string
     * form, and a single matching pair makes the result true. It uses its own PackageManager from
     * the context rather than the field, and any failure is logged and gives false.
     */
    public final boolean hasPlatformSignature() {
        boolean result = false;
        try {
            PackageManager manager = core.context.getPackageManager();
            Signature[] appSignatures = manager.getPackageInfo(core.context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            Signature[] platfSignatures = manager.getPackageInfo("android", PackageManager.GET_SIGNATURES).signatures;
            for (Signature appSig : appSignatures) {
                for (Signature platfSig : platfSignatures) {
                    if (appSig.toCharsString().equals(platfSig.toCharsString())) {
                        result = true;
                        break;
                    }
                }
                if (result) break;
            }
        } catch (Exception ex) {
            core.appContext.logger.log(ex);
        }
        return result;
    }

    /**
     * A known pseudo-uid gives a one-element array holding the summary's packageName. Otherwise
     * the manager's array is returned, or null when it has none or threw.
     */
    public final String[] getPackagesForUid(int uid) {
        String[] pkgs = null;
        TrafficSummary trafficSummary = knownUids.get(uid);
        if (trafficSummary != null) {
            pkgs = new String[]{trafficSummary.packageName};
        } else {
            try {
                pkgs = packageManager.getPackagesForUid(uid);
            } catch (RuntimeException ex) {
                packageManager = core.context.getPackageManager();
            }
        }
        return pkgs;
    }

    /**
     * Resolution order: the table's appName, then the label of a single package, then the first
     * shared-user label found among shared packages, then a package name picked by icon, and
     * finally "Shared UID <uid>".
     */
    public final String getNameForUid(int uid) {
        String ret = null;
        TrafficSummary trafficSummary = knownUids.get(uid);
        if (trafficSummary != null) {
            ret = trafficSummary.appName;
        } else {
            String[] pkgs = getPackagesForUid(uid);
            if (pkgs == null) {
                ret = null;
            } else {
                String appLabels[] = new String[pkgs.length];
                for (int i = 0; i < appLabels.length; i++) {
                    appLabels[i] = getAppLabel(pkgs[i]);
                }
                // An empty array skips both loops below and ends as "Shared UID <uid>".
                if (appLabels.length == 1) {
                    ret = appLabels[0];
                } else {
                    // ret is still null here, so prevLabel starts as null.
                    String prevLabel = ret;
                    for (String pkg : pkgs) {
                        PackageInfo packageInfo = getPackageInfo(pkg);
                        // sharedUserLabel is a string resource id declared by the package, and 0
                        // means none, as in every synthetic PackageInfo. getText resolves it
                        // against the package's applicationInfo, and the first non-null text wins.
                        if (packageInfo != null && packageInfo.sharedUserLabel != 0) {
                            try {
                                CharSequence nm = packageManager.getText(pkg,
                                        packageInfo.sharedUserLabel, packageInfo.applicationInfo);
                                if (nm != null && ret == null) {
                                    ret = nm.toString();
                                    if (ret != null) break;
                                }
                            } catch (RuntimeException ex) {
                                packageManager = core.context.getPackageManager();
                            }
                        }
                    }
                    if (ret == null) {
                        // use the last package that has its own icon
                        for (String pkg : pkgs) {
                            try {
                                // The result is a package name, not a label. A package that
                                // declares no icon keeps the previous choice, so if no package
                                // has its own icon, prevLabel stays null.
                                String label = pkg;
                                ApplicationInfo appInfo = packageManager.getApplicationInfo(label, 0);
                                if (appInfo.icon == 0) {
                                    label = prevLabel;
                                }
                                prevLabel = label;
                            } catch (RuntimeException ex) {
                                packageManager = core.context.getPackageManager();
                            } catch (PackageManager.NameNotFoundException e) {
                                if (!reportedMissing.contains(pkg)) {
                                    core.appContext.logger.log("PackageHelper.getNameForUid: NameNotFoundException: " + pkg);
                                    reportedMissing.add(pkg);
                                }
                            }
                        }
                        // For example, packages {a with icon, b without, c with icon} give "c",
                        // and {a with icon, b without} give "a".
                        ret = prevLabel;
                        if (ret == null) ret = "Shared UID " + Integer.toString(uid);
                    }
                }
            }
        }
        return ret;
    }
}
