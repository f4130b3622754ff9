/*
 * Holds at most one wake lock of each of five kinds (screen, CPU, call, network and shutdown) in
 * static slots guarded by one ReentrantLock. An acquire creates and acquires a lock only when its
 * slot is null, and a release releases it only when the slot is set. Repeated calls are therefore
 * no-ops, and each platform lock is acquired and released exactly once. Each acquire or release
 * that changes a slot records a profiling event and a log line, and failures there are swallowed.
 * After such a change, NxCore.updateActiveState is called outside the mutex for every kind except
 * shutdown.
 */
package ch.dorlevan.nxdroid.core.util;

import android.content.Context;
import android.os.PowerManager;

import ch.dorlevan.nxdroid.core.Constants;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.profiling.event.EventFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final public class WakeLockManager {
    /**
     * One mutex guards all five slots, so a check-then-create in an acquire cannot interleave with
     * a release of the same slot, and isAnyWakeLockHeld sees one consistent state.
     */
    private final static Lock lock = new ReentrantLock();
    /**
     * Non-null exactly while this class holds that lock; each release nulls its slot right after
     * calling release().
     */
    private static PowerManager.WakeLock shutdownWakeLock;
    private static PowerManager.WakeLock networkWakeLock;
    private static PowerManager.WakeLock screenWakeLock;
    private static PowerManager.WakeLock callWakeLock;
    private static PowerManager.WakeLock cpuWakeLock;

    /**
     * SCREEN_DIM_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP keeps the screen on, at least dimmed, and
     * turns it on when acquired. A call while the slot is set does nothing and skips
     * updateActiveState.
     */
    public static void acquireScreenWakeLock(Context c) {
        boolean locked = false;
        try {
            lock.lock();
            // locked records whether the slot was already set before this call, so the update
            // after unlocking runs only when this call created the lock.
            locked = (screenWakeLock != null);
            if (!locked) {
                PowerManager pm = (PowerManager)
                        c.getSystemService(Context.POWER_SERVICE);
                screenWakeLock = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP), Constants.appName);
                screenWakeLock.acquire();
                try {
                    // Event numbers pair the acquire and release of one kind: CPU 1, screen 2,
                    // call 3, network 4, shutdown 5. Any exception from recording or logging is
                    // dropped, leaving the acquired lock and the set slot as they are.
                    NxCore.getInstance().cacheManager.recordEvent(EventFactory.asyncEvent(true, "Wakelock Screen", 2, "wakeLock", null));
                    NxCore.getInstance().appContext.logger.log("Acquire Screen WakeLock");
                } catch (Exception ex) {
                }
            }
        } finally {
            lock.unlock();
        }
        // Runs after unlock, so other threads can acquire or release while the active state is
        // being updated.
        if (!locked) NxCore.updateActiveState();
    }

    /**
     * PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off. reason only goes into
     * the event and the log, so when a second call arrives while the lock is held, its reason is
     * never recorded.
     */
    public static void acquireCpuWakeLock(Context c, String reason) {
        boolean locked = false;
        try {
            lock.lock();
            locked = (cpuWakeLock != null);
            if (!locked) {
                PowerManager pm = (PowerManager)
                        c.getSystemService(Context.POWER_SERVICE);
                cpuWakeLock =
                        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                Constants.appName);
                cpuWakeLock.acquire();
                try {
                    NxCore.getInstance().cacheManager.recordEvent(EventFactory.asyncEvent(true, "Wakelock CPU", 1, "wakeLock", new Object[]{"acquireReason", reason}));
                    NxCore.getInstance().appContext.logger.log("Acquire CPU WakeLock: " + reason);
                } catch (Exception ex) {
                }
            }
        } finally {
            lock.unlock();
        }
        if (!locked) NxCore.updateActiveState();
    }

    /**
     * Returns true only when this call released a held lock. false means the slot was already
     * empty and nothing else happened.
     */
    public static boolean releaseScreenWakeLock() {
        boolean released = false;
        try {
            lock.lock();
            released = (screenWakeLock != null);
            if (released) {
                screenWakeLock.release();
                screenWakeLock = null;
                try {
                    NxCore.getInstance().cacheManager.recordEvent(EventFactory.asyncEvent(false, "Wakelock Screen", 2, "wakeLock", null));
                    NxCore.getInstance().appContext.logger.log("Release Screen WakeLock");
                } catch (Exception ex) {
                }
            }
        } finally {
            lock.unlock();
        }
        if (released) NxCore.updateActiveState();
        return released;
    }

    /**
     * reason is recorded only when a lock is actually released.
     */
    public static boolean releaseCpuWakeLock(String reason) {
        boolean released = false;
        try {
            lock.lock();
            released = (cpuWakeLock != null);
            if (released) {
                cpuWakeLock.release();
                cpuWakeLock = null;
                try {
                    NxCore.getInstance().cacheManager.recordEvent(EventFactory.asyncEvent(false, "Wakelock CPU", 1, "wakeLock", new Object[]{"releaseReason", reason}));
                    NxCore.getInstance().appContext.logger.log("Release CPU WakeLock: " + reason);
                } catch (Exception ex) {
                }
            }
        } finally {
            lock.unlock();
        }
        if (released) NxCore.updateActiveState();
        return released;
    }

    /**
     * Uses the same partial lock type as the CPU lock but in its own slot, so both can be held at
     * once. Unlike the others, acquiring it does not call updateActiveState.
     */
    public static void acquireShutdownWakeLock(Context c) {
        boolean locked = false;
        try {
            lock.lock();
            locked = (shutdownWakeLock != null);
            if (!locked) {
                PowerManager pm = (PowerManager)
                        c.getSystemService(Context.POWER_SERVICE);
                shutdownWakeLock =
                        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                Constants.appName);
                shutdownWakeLock.acquire();
                try {
                    NxCore.getInstance().cacheManager.recordEvent(EventFactory.asyncEvent(true, "Wakelock Shutdown", 5, "wakeLock", new Object[]{"acquireReason", "shutdown"}));
                    NxCore.getInstance().appContext.logger.log("Acquire SHUTDOWN WakeLock");
                } catch (Exception ex) {
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * A partial lock in its own slot, so it is independent of the CPU and network locks; reason
     * goes only into the event and the log.
     */
    public static void acquireCallWakeLock(Context c, String reason) {
        boolean locked = false;
        try {
            lock.lock();
            locked = (callWakeLock != null);
            if (!locked) {
                PowerManager pm = (PowerManager)
                        c.getSystemService(Context.POWER_SERVICE);
                callWakeLock =
                        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                Constants.appName);
                callWakeLock.acquire();
                try {
                    NxCore.getInstance().cacheManager.recordEvent(EventFactory.asyncEvent(true, "Wakelock Call", 3, "wakeLock", new Object[]{"acquireReason", reason}));
                    NxCore.getInstance().appContext.logger.log("Acquire CALL WakeLock: " + reason);
                } catch (Exception ex) {
                }
            }
        } finally {
            lock.unlock();
        }
        if (!locked) NxCore.updateActiveState();
    }

    /**
     * Like acquireShutdownWakeLock, releasing does not call updateActiveState, and the event
     * carries the fixed reason "shutdown".
     */
    public static boolean releaseShutdownWakeLock() {
        boolean released = false;
        try {
            lock.lock();
            released = (shutdownWakeLock != null);
            if (released) {
                shutdownWakeLock.release();
                shutdownWakeLock = null;
                try {
                    NxCore.getInstance().cacheManager.recordEvent(EventFactory.asyncEvent(false, "Wakelock Shutdown", 5, "wakeLock", new Object[]{"releaseReason", "shutdown"}));
                    NxCore.getInstance().appContext.logger.log("Release SHUTDOWN WakeLock");
                } catch (Exception ex) {
                }
            }
        } finally {
            lock.unlock();
        }
        return released;
    }

    public static boolean releaseCallWakeLock(String reason) {
        boolean released = false;
        try {
            lock.lock();
            released = (callWakeLock != null);
            if (released) {
                callWakeLock.release();
                callWakeLock = null;
                try {
                    NxCore.getInstance().cacheManager.recordEvent(EventFactory.asyncEvent(false, "Wakelock Call", 3, "wakeLock", new Object[]{"releaseReason", reason}));
                    NxCore.getInstance().appContext.logger.log("Release CALL WakeLock: " + reason);
                } catch (Exception ex) {
                }
            }
        } finally {
            lock.unlock();
        }
        if (released) NxCore.updateActiveState();
        return released;
    }

    /**
     * A partial lock in its own slot. A repeated acquire is ignored until releaseNetworkWakeLock
     * clears the slot.
     */
    public static void acquireNetworkWakeLock(Context c, String reason) {
        boolean locked = false;
        try {
            lock.lock();
            locked = (networkWakeLock != null);
            if (!locked) {
                PowerManager pm = (PowerManager)
                        c.getSystemService(Context.POWER_SERVICE);
                networkWakeLock =
                        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                Constants.appName);
                networkWakeLock.acquire();
                try {
                    NxCore.getInstance().cacheManager.recordEvent(EventFactory.asyncEvent(true, "Wakelock Network", 4, "wakeLock", new Object[]{"acquireReason", reason}));
                    NxCore.getInstance().appContext.logger.log("Acquire NETWORK WakeLock: " + reason);
                } catch (Exception ex) {
                }
            }
        } finally {
            lock.unlock();
        }
        if (!locked) NxCore.updateActiveState();
    }

    /**
     * Counts all five slots, including CPU and shutdown. The result is computed under the mutex
     * before finally unlocks, so the five checks see one snapshot.
     */
    public static boolean isAnyWakeLockHeld() {
        try {
            lock.lock();
            return (cpuWakeLock != null || screenWakeLock != null || callWakeLock != null || networkWakeLock != null || shutdownWakeLock != null);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns true and updates the active state only when a held network lock was released by this
     * call.
     */
    public static boolean releaseNetworkWakeLock(String reason) {
        boolean released = false;
        try {
            lock.lock();
            released = (networkWakeLock != null);
            if (released) {
                networkWakeLock.release();
                networkWakeLock = null;
                try {
                    NxCore.getInstance().cacheManager.recordEvent(EventFactory.asyncEvent(false, "Wakelock Network", 4, "wakeLock", new Object[]{"releaseReason", reason}));
                    NxCore.getInstance().appContext.logger.log("Release NETWORK WakeLock: " + reason);
                } catch (Exception ex) {
                }
            }
        } finally {
            lock.unlock();
        }
        if (released) NxCore.updateActiveState();
        return released;
    }

    /**
     * Releases the screen, call, network and shutdown wake locks still held, without events or
     * an active-state update: it runs while the core is being released. The CPU wake lock is left
     * to releaseCpuWakeLock.
     */
    public static void reset() {
        // Slots are cleared under the same mutex as the other methods, so a concurrent acquire
        // sees either the held or the cleared state. A later acquire then creates a fresh lock.
        try {
            lock.lock();
            if (screenWakeLock != null) {
                screenWakeLock.release();
                screenWakeLock = null;
            }
            if (callWakeLock != null) {
                callWakeLock.release();
                callWakeLock = null;
            }
            if (networkWakeLock != null) {
                networkWakeLock.release();
                networkWakeLock = null;
            }
            if (shutdownWakeLock != null) {
                shutdownWakeLock.release();
                shutdownWakeLock = null;
            }
        } finally {
            lock.unlock();
        }
    }
}
