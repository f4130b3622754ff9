/*
 * Maps a connectivity test warning to the Fix that handles it, passing the listener and handler
 * through. Warnings without a case return null, so the result must be checked before execute is
 * called.
 */
package ch.dorlevan.nxdroid.lib.connectivity.impl;

import android.os.Handler;

import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.connectivity.FixListener;

public final class WarningFixFactory {
    public static Fix createWarningFix(Types.ConnectivityTestWarning warning, FixListener listener, Handler handler) {
        switch (warning) {
            // Both roaming warnings, detected and disabled, open the same roaming settings screen.
            case WarningDataRoamingDetected:
                return new DataRoamingFix(listener, handler);
            case WarningDataRoamingDisabled:
                return new DataRoamingFix(listener, handler);
            case WarningTetheringEnabled:
                return new TetheringFix(listener, handler);
            case WarningWifiHotSpot:
                return new TetheringFix2(listener, handler);
            // Manual network selection opens the operator chooser.
            case WarningNetworkSelectionManual:
                return new NetworkOperatorFix(listener, handler);
            case WarningNoApnDetected:
                return new ApnSettingsFix(listener, handler);
            case WarningVpnDetected:
                return new VpnFix(listener, handler);
        }

        // no fix available
        return null;
    }
}
