/*
 * Responds to a detected VPN by opening the wireless settings screen and reports false; the change
 * is left to the user. The launch is posted to the handler while executeFix waits on a
 * BlockingValue for the posted task's result.
 */
package ch.dorlevan.nxdroid.lib.connectivity.impl;

import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.lib.connectivity.FixListener;
import ch.dorlevan.sync.BlockingValue;

public final class VpnFix extends Fix {
    VpnFix(FixListener listener, Handler handler) {
        super(listener, handler);
    }

    BlockingValue<Boolean> result = new BlockingValue<>();

    @Override
    public final void cancel() {

    }

    @Override
    protected final boolean executeFix() {
        final NxCore core = ch.dorlevan.nxdroid.core.NxCore.getInstance();

        if (core != null) {
            mHandler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
                        core.context.startActivity(intent);
                    } catch (Exception e) {
                    }
                    // Reached after the try, so the caller waiting below receives false even if
                    // the settings screen could not be started.
                    result.setValue(false);
                }
            });

            try {
                return result.awaitValue();
            } catch (InterruptedException e) {
            }
        }

        return false;
    }
}
