/*
 * Static checks of whether this app holds given runtime permissions or the usage-stats app op,
 * each read fresh from the given context.
 */
package ch.dorlevan.nxdroid.core.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class PermissionChecks {
    public static boolean hasReadPhoneStatePermission(Context context) {
        return (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasFineLocationPermission(Context context) {
        return (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasSmsPermissions(Context context) {
        // Both READ_SMS and SEND_SMS must be granted.
        return (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
                && android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasUsageStatsPermission(Context context) {
        boolean granted = false;
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Class<?> opsClass = appOps.getClass();

            // noteOp(int, int, String) and OP_GET_USAGE_STATS are looked up by reflection on the
            // manager's runtime class. If either is absent, or the call fails, the empty catch
            // leaves granted false.
            Method method = opsClass.getMethod("noteOp",
                    new Class[]{int.class, int.class, String.class});

            Field field = opsClass.getField("OP_GET_USAGE_STATS");
            int opmode = field.getInt(appOps);

            Object obj = method.invoke(appOps,
                    new Object[]{opmode, Process.myUid(), context.getPackageName()});

            // Only MODE_ALLOWED counts; any other mode, MODE_DEFAULT included, gives false.
            granted = ((Integer) obj).intValue() == AppOpsManager.MODE_ALLOWED;
        } catch (Exception ex) {
        }
        return granted;
    }
}
