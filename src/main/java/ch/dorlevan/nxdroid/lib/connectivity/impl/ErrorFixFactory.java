/*
 * Maps a connectivity test error to the Fix that addresses it, handing each fix the same listener
 * and handler. Five errors have a fix; any other error gives null, so callers must check before
 * calling execute.
 */
package ch.dorlevan.nxdroid.lib.connectivity.impl;

import android.os.Handler;

import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.connectivity.FixListener;

public final class ErrorFixFactory {
    public static Fix createErrorFix(Types.ConnectivityTestError error, FixListener listener, Handler handler) {
        switch (error) {
            case ErrorAirplaneMode:
                return new AirplaneModeFix(listener, handler);
            case ErrorDataDisabled:
                return new DataDisabledFix(listener, handler);
            case ErrorNoWifiEstablished:
                return new WifiEstablishFix(listener, handler);
            case ErrorNoWifiSSIDDetected:
                return new WifiSsidFix(listener, handler);
            case ErrorNoNetOperatorName:
                // Operator-name errors open the wireless settings screen.
                return new WirelessSettingsFix(listener, handler);
        }

        // no fix available
        return null;
    }
}
