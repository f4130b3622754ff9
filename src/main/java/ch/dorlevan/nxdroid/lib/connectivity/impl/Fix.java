/*
 * Base for connectivity fixes: execute runs the subclass's executeFix on the calling thread and
 * passes its boolean outcome to the listener, if one was given.
 */
package ch.dorlevan.nxdroid.lib.connectivity.impl;

import android.os.Handler;

import ch.dorlevan.nxdroid.lib.connectivity.FixListener;

public abstract class Fix {
    protected abstract boolean executeFix();
    public abstract void cancel();

    protected Handler mHandler;
    private FixListener listener;

    Fix(FixListener listener, Handler handler) {
        mHandler = handler;
        this.listener = listener;
    }

    public void execute() {
        boolean ok = executeFix();
        if (listener != null) {
            listener.onFixApplied(ok);
        }

    }
}
