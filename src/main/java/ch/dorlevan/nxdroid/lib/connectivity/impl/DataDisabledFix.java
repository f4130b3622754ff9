/*
 * Turns mobile data back on: below Lollipop it enables data directly through the connectivity
 * helper, and from Lollipop on it only opens the general settings screen on the calling thread.
 * The result goes to the listener via Fix.execute.
 */
package ch.dorlevan.nxdroid.lib.connectivity.impl;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.lib.connectivity.FixListener;

public final class DataDisabledFix extends Fix {
    DataDisabledFix(FixListener listener, Handler handler) {
        super(listener, handler);
    }

    @Override
    public final void cancel() {

    }

    @Override
    protected final boolean executeFix() {

        // Starts as true, so a missing core, data already on, or the settings path all report
        // success.
        boolean val = true;

        final NxCore core = ch.dorlevan.nxdroid.core.NxCore.getInstance();

        // before lollipop the data is enabled directly, otherwise the settings are opened
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (core != null) {
                // try to enable the data
                if (!Boolean.TRUE.equals(core.eventServices.connectivityHelper.getMobileDataState())) {
                    // Only a null or false data state leads here; the helper's return value
                    // becomes the result.
                    val = core.eventServices.connectivityHelper.setMobileDataEnabled(true);
                }
            }
        } else {
            if (core != null) {
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                core.context.startActivity(intent);
            }
        }

        return val;
    }
}
