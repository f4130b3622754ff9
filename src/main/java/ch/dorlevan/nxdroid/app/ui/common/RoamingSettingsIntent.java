/*
 * Builds an intent for the data roaming settings screen, trying the plain settings action first
 * and then an explicit phone settings component, and gives null when neither resolves.
 */
package ch.dorlevan.nxdroid.app.ui.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Builds an intent for the data roaming settings screen, or null if none can be resolved.
 *
 */
public final class RoamingSettingsIntent {

    public static Intent createRoamingSettingsIntent(Context context) {
        Intent intent = new Intent();
        // NEW_TASK lets the intent be started from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
        boolean isIntentSafe = intent.resolveActivity(context.getPackageManager()) != null;
        if (!isIntentSafe) {
            intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The fallback keeps the same action but names the component directly, for devices
            // where no activity answers the plain action.
            intent.setComponent(
                    new ComponentName(
                            "com.android.phone",
                            "com.android.phone.Settings")
            );
            isIntentSafe = intent.resolveActivity(context.getPackageManager()) != null;
            if (!isIntentSafe) {
                // Callers must check for null before starting the intent.
                intent = null;
            }
        }
        return intent;
    }
}
