/*
 * Reports whether the app holds the fine location or the phone state permission. It uses the
 * support library's ContextCompat check, which also works below API 23.
 */
package ch.dorlevan.nxdroid.icons;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionChecks {

	public static boolean hasFineLocationPermission(Context context) {
		int fineLocationPermissionCheckCode = android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION");
		// Any result other than PERMISSION_GRANTED, such as PERMISSION_DENIED, yields false.
		if (fineLocationPermissionCheckCode == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean hasPhoneStatePermission(Context context) {
		int phoneStatePermissionCheckCode = android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE");
		if (phoneStatePermissionCheckCode == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}
}
