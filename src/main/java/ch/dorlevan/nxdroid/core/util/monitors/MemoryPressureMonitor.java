/*
 * Handles memory pressure episodes. TRIM_MEMORY_RUNNING_CRITICAL stores available memory plus 25%
 * as a recovery threshold, in the AtomicLong and in SettingsStore. It also emits MemoryLow and
 * saves cached collection data. Later check calls emit MemoryLowOut and clear the threshold once
 * available memory rises above it. update restores a persisted threshold: it keeps it while memory
 * is still below, and otherwise closes the episode at once. unsetValue (0) marks no open episode.
 */
package ch.dorlevan.nxdroid.core.util.monitors;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;

import ch.dorlevan.nxdroid.core.BaseCoreService;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.event.GeneralEvent;
import ch.dorlevan.nxdroid.core.event.GeneralEventType;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

public final class MemoryPressureMonitor implements ComponentCallbacks2, Monitor {
  private long unsetValue = 0;
  private AtomicLong threshold = new AtomicLong(unsetValue);
  
  private NxCore core;
  private Context context;
  private ActivityManager activityManager;
  
  public MemoryPressureMonitor(NxCore core){
    this.core = core;
    this.context = core.context;
    this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
  }
  
  /**
   * Closes an episode: clears the threshold in memory and in settings, then emits MemoryLowOut.
   */
  private void handleLowMemory(long availableMem) {
    core.cacheManager.beginEvent("MemoryWarningOut");
	  threshold.set(unsetValue);
    SettingsStore.setMemoryThreshold(unsetValue);
    // availMem is in bytes, so totalRam is scaled by 1024 to match. totalRam 2,000,000 and
    // available 512,000,000 give used 1,536,000,000.
    long usedMem = core.bufferStore.deviceInfo.totalRam*1024 - availableMem;
    emitMemoryEvent(GeneralEventType.MemoryLowOut, usedMem);
    core.cacheManager.endEvent("MemoryWarningOut");
    core.cacheManager.flush();
  }
  
  private void emitMemoryEvent(GeneralEventType type, long usedMem) {
	  GeneralEvent event = new GeneralEvent(SystemClock.elapsedRealtime(), type);
    event.addDetail("UPTIME", SystemClock.elapsedRealtime());
    // Back on totalRam's scale: 2,000,000 - 1,536,000,000/1024 = 500,000.
    event.addDetail("FREE_RAM", core.bufferStore.deviceInfo.totalRam - usedMem/1024);
    LinkedList<GeneralEvent> evs = new LinkedList<>();
    evs.add(event);
    core.bufferStore.addWifiEntries(evs);
  }
  
  private long readAvailableMemory() {
    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
    activityManager.getMemoryInfo(memInfo);
    return memInfo.availMem;
  }
  
  // Monitor interface stuff
  
  @Override
  public final void start() {
    // Trim callbacks arrive only between start and stop.
    context.registerComponentCallbacks(this);
  }
  
  @Override
  public final void stop() {
    context.unregisterComponentCallbacks(this);
  }
  
  @Override
  public final void check() {
    long availableMem = readAvailableMemory();
    
    // Example: threshold 500,000,000 and available 520,000,000 closes the episode; 480,000,000
    // keeps it open.
    if (threshold.get() != unsetValue && availableMem > threshold.get())
      handleLowMemory(availableMem);
  }
  
  @Override
  public final void update() {
    // Reads the persisted value; the local shadows the field.
    long threshold = SettingsStore.getMemoryThreshold();
    if (threshold != unsetValue) {
      long availableMem = readAvailableMemory();
      
      if (availableMem < threshold) {
        this.threshold.set(threshold);
      } else {
        handleLowMemory(availableMem);
      }
    }
  }
  
  
  // ComponentCallbacks2 interface stuff
  
  @Override
  public final void onConfigurationChanged(Configuration arg0) {}
  
  @Override
  public final void onLowMemory() {}
  
  @Override
  public final void onTrimMemory(int level) {
    // Only the running-critical level is acted on.
    switch(level) {
      case TRIM_MEMORY_RUNNING_CRITICAL:
        // Repeated critical trims during an open episode are ignored, so each episode emits one
        // MemoryLow.
        if (threshold.get() == unsetValue) {
          try {
        	  long availableMem = readAvailableMemory();
        	  core.cacheManager.beginEvent("MemoryWarningIn");
            // Available 400,000,000 gives a threshold of 500,000,000.
            threshold.set((long)(availableMem*0.25f) + availableMem);
        	  SettingsStore.setMemoryThreshold(threshold.get());
            long usedMem = core.bufferStore.deviceInfo.totalRam*1024 - availableMem;
            emitMemoryEvent(GeneralEventType.MemoryLow, usedMem);

            // also save all what we have in memory & caches
            BaseCoreService coreTasks = core.coreTasks;
            // Collection data is saved only when coreTasks and its recorder exist.
            if (coreTasks != null && coreTasks.recorder != null) {
              coreTasks.recorder.flush(false, false);
              coreTasks.flush();
              coreTasks.clearCoverageDaos();
              core.appContext.errorLogger.log("Saved all cached data. High risk of process kill!");
            }

            core.cacheManager.endEvent("MemoryWarningIn");
            core.cacheManager.flush();
          }
          catch (Exception e) {
            // The callback must not throw
            core.appContext.errorLogger.log(e);
          }
        }
        break;
    }
  }
}
