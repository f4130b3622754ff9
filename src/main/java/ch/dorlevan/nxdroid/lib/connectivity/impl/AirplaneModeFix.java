/*
 * Opens the airplane mode settings screen for the user and reports the outcome through the Fix
 * base class. executeFix posts the launch to the handler, then waits on a BlockingValue that the
 * posted task fills in, so the caller learns the result only after the launch attempt.
 */
package ch.dorlevan.nxdroid.lib.connectivity.impl;

import android.content.Intent;
import android.os.Handler;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.lib.connectivity.FixListener;
import ch.dorlevan.sync.BlockingValue;

public final class AirplaneModeFix extends Fix {
    AirplaneModeFix(FixListener listener, Handler handler) {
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
                        Intent intent = new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        core.context.startActivity(intent);
                    } catch (Exception e) {
                        // fallback
                        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        core.context.startActivity(intent);
                    }
                    // Stored after either launch path, so the waiting caller gets false whenever a
                    // screen is opened; the change itself is left to the user.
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
