/*
 * Opens the network operator selection settings so the user can choose the operator, then reports
 * false. executeFix posts the launch to the handler and waits on a BlockingValue until the posted
 * task stores its result, so the caller waits for the whole launch attempt.
 */
package ch.dorlevan.nxdroid.lib.connectivity.impl;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.lib.connectivity.FixListener;
import ch.dorlevan.sync.BlockingValue;

public final class NetworkOperatorFix extends Fix {
    NetworkOperatorFix(FixListener listener, Handler handler) {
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
                        Intent intent = new Intent(android.provider.Settings.ACTION_NETWORK_OPERATOR_SETTINGS);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                            // Before Jelly Bean, the phone app's NetworkSetting activity is named
                            // explicitly for this action.
                            intent.setComponent(new ComponentName("com.android.phone", "com.android.phone.NetworkSetting"));
                        }
                        // New-task is OR-ed into the existing flags rather than replacing them;
                        // the flag lets the start work from a context that is not an activity.
                        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                        core.context.startActivity(intent);
                    } catch (Exception e) {
                    }
                    // Set after the try block so a failed launch still releases the waiting caller
                    // with false.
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
