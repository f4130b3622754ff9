/*
 * Wraps each runnable in a plain new Thread, so its name, priority and daemon status follow
 * Thread's defaults.
 */
package ch.dorlevan.nxdroid.core;

import java.util.concurrent.ThreadFactory;

public final class CoreThreadFactory implements ThreadFactory
{
    final NxCore core;
    
    public CoreThreadFactory(final NxCore core) {
        this.core = core;
    }
    
    @Override
    public final Thread newThread(final Runnable runnable) {
        return new Thread(runnable);
    }
}
