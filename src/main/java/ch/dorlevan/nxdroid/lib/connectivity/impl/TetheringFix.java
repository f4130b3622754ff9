/*
 * Switches tethering off through the connectivity helper, but only when the helper reports active
 * interfaces. It runs on the calling thread and returns true in every case, including when no core
 * is available.
 */
package ch.dorlevan.nxdroid.lib.connectivity.impl;

import android.os.Handler;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.lib.connectivity.FixListener;

public final class TetheringFix extends Fix {
    TetheringFix(FixListener listener, Handler handler) {
        super(listener, handler);
    }

    @Override
    public final void cancel() {

    }

    @Override
    protected final boolean executeFix() {
        final NxCore core = ch.dorlevan.nxdroid.core.NxCore.getInstance();

        if (core != null) {
            if (Boolean.TRUE.equals(core.eventServices.connectivityHelper.hasActiveInterfaces())) {
                core.eventServices.connectivityHelper.disableTethering();
            }
        }

        return true;
    }
}
