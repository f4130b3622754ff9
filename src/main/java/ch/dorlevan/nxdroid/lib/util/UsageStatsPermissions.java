/*
 * Static checks around the usage-access permission: whether the system has a settings screen for
 * it, whether this app already holds it, and whether it is needed at all. The granted check reads
 * the app-op mode for this app's uid and package name. The required check counts the running
 * processes that the ActivityManager reports.
 */
package ch.dorlevan.nxdroid.lib.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class UsageStatsPermissions {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isUsageStatsSettingAvailable(final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // Resolves with flags 0, and a null result means no activity on this device handles the
        // usage-access settings action.
        ResolveInfo info = packageManager.resolveActivity(intent, 0);
        return info != null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isUsageStatsSettingGranted(final Context context) {
        try {
            final AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager != null) {
                // noteOp and OP_GET_USAGE_STATS are accessed via reflection
                final Method noteOpMethod = appOpsManager.getClass().getMethod("noteOp", Integer.TYPE, Integer.TYPE, String.class);
                final Field opGetUsageStatsField = appOpsManager.getClass().getField("OP_GET_USAGE_STATS");

                // noteOp takes the op code, the calling uid and the package name, and returns the
                // mode for that pair. The op code comes from a static field, so the instance
                // passed to getInt has no effect on the value.
                int mode = (Integer) noteOpMethod.invoke(
                        appOpsManager,
                        opGetUsageStatsField.getInt(appOpsManager),
                        android.os.Process.myUid(),
                        context.getPackageName());

                // Only MODE_ALLOWED counts as granted, so ignored, errored or default modes all
                // return false.
                return mode == AppOpsManager.MODE_ALLOWED;
            }
        } catch (Exception e) {
            // any failure is treated as not granted
        }
        return false;
    }

    public static boolean isUsageStatsSettingRequired(final Context context) {
        // the setting is required when no more than one running process is visible
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null list is treated the same as one or fewer processes, so the method returns true in
        // that case too.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        return appProcesses == null || appProcesses.size() <= 1;
    }

}
