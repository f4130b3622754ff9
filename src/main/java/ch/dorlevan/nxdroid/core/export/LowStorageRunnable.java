/*
 * On each run, reads the storage figures and stores them in bufferStore. When storage is low it
 * raises a single LowAvailableStorage event. A SettingsStore flag stops repeats until storage
 * recovers.
 */
package ch.dorlevan.nxdroid.core.export;

import android.os.SystemClock;

import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.event.GeneralEvent;
import ch.dorlevan.nxdroid.core.event.GeneralEventType;

import java.util.LinkedList;
import java.util.List;

public final class LowStorageRunnable implements Runnable {
    final DeviceStatsAgent agent;

    public LowStorageRunnable(DeviceStatsAgent agent) {
        this.agent = agent;
    }

    @Override
    public final void run() {
        agent.core.cacheManager.beginEvent("DeviceStatsAgent.LowStorageStats");

        // The figures are in KB, so 300 * 1024 = 307,200 KB, roughly 300 MB.
        long lowStorageLimit = 300 * 1024;
        long available = agent.core.eventServices.storageMonitor.availableKb;
        long total = agent.core.eventServices.storageMonitor.totalKb;
        // The bucket carries the figures in endTime (available) and bootTime (total), where
        // EventProcessorAgent and the lib Cache read them.
        agent.core.bufferStore.setEndTime(available);
        agent.core.bufferStore.setBootTime(total);

        // Storage counts as low under either rule. For example, with a total of 64,000,000 KB, 10%
        // is 6,400,000 KB, so 5,000,000 KB available counts as low.
        if (available < lowStorageLimit || available < (0.1 * total)) {
            if (!SettingsStore.isLowStorageModeOn()) {
                LinkedList<GeneralEvent> lowStorageEvent = new LinkedList<>();
                GeneralEvent s = new GeneralEvent(SystemClock.elapsedRealtime(), GeneralEventType.LowAvailableStorage);

                lowStorageEvent.add(s);
                agent.core.bufferStore.addWifiEntries(lowStorageEvent);
                SettingsStore.setLowStorageModeOn(true);
            }
        } else {
            // Clearing the flag lets a later low-storage episode raise a new event.
            SettingsStore.setLowStorageModeOn(false);
        }

        agent.core.cacheManager.endEvent("DeviceStatsAgent.LowStorageStats");
    }
}
