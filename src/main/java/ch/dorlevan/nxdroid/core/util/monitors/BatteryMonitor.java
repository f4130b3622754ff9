/*
 * Tracks battery level, plug state and temperature, and turns them into GeneralEvents in
 * core.bufferStore plus counter events in the cache manager. BatteryReceiver takes power connect
 * and disconnect broadcasts directly. It hands the drainage alarm and ACTION_BATTERY_CHANGED to a
 * single-thread executor, so handleBatteryChanged and checkBatteryDrainage run off the receiver
 * thread and one at a time. BatteryListener arms the ten-minute drainage alarm when background
 * monitoring starts and cancels it when monitoring stops; each drainage check re-arms it. A
 * separate scheduler runs checkTemperature every five minutes while temperature monitoring is on.
 * unpluggedLevel is guarded by its own lock rather than the instance monitor.
 */
package ch.dorlevan.nxdroid.core.util.monitors;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.event.GeneralEvent;
import ch.dorlevan.nxdroid.core.event.GeneralEventType;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.nxdroid.core.profiling.event.EventFactory;
import ch.dorlevan.nxdroid.core.subscribers.BackgroundMonitoringSubscriber;

import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * A class that monitors the battery status and actions related with it.
 */
public final class BatteryMonitor {
  /**
   * PendingIntent that scheduleAlarm arms and cancelAlarm cancels; cancelAlarm does nothing while
   * it is null.
   */
  public PendingIntent alarmIntent;
  
  /**
   * Percentage derived from the level and scale extras; null when those extras are missing.
   */
  Integer batteryLevel = null;
  Boolean plugged = null; // false if battery power. Null if not captured yet.
  private Double temperature = null;
  /**
   * Level captured at power disconnect; consumeUnpluggedLevel hands it out once and clears it.
   */
  Integer unpluggedLevel = null;
  Object lock = new Object();
  private Boolean highTemperature = null;
  private Integer lastReportedLevel = null;
  private ScheduledFuture<?> temperatureTask = null;
  /**
   * elapsedRealtime of the last temperature run, used to delay a restarted task so checks stay
   * five minutes apart.
   */
  long lastTemperatureCheck = 0;
  
	NxCore core = NxCore.getInstance();
  public Context context;
	public BatteryReceiver receiver;
  private AlarmManager alarmManager = null;
  private ScheduledExecutorService scheduler;
  /**
   * Single worker thread, so queued battery-changed and drainage jobs run in arrival order and
   * never overlap.
   */
  Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() { @Override public final Thread newThread(Runnable r) { return new Thread(r); } });
	
	public BatteryMonitor(Context context) {
	  this.context = context;
		  receiver = new BatteryReceiver();
      scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() { @Override public final Thread newThread(Runnable r) { return new Thread(r); } });
      core.subscribers.backgroundMonitoringSubscriber.addListener(new BatteryListener());
	}
	
	public synchronized void startTemperatureMonitoring() {
	  if (temperatureTask == null) {
	    // Waits out the rest of the five-minute period since the last check: last check 2 minutes
	    // ago gives 3 minutes; 7 minutes ago gives -2 minutes, clamped to 0 below.
	    long delay = 5 * 60 * 1000 - (SystemClock.elapsedRealtime() - lastTemperatureCheck);
	    if (delay < 0) delay = 0;
	    temperatureTask = scheduler.scheduleAtFixedRate(new Runnable() {
	      @Override
	      public void run() {
  	      // Same monitor as the synchronized methods, so a temperature check never interleaves
  	      // with handleBatteryChanged or the drainage check.
  	      synchronized (BatteryMonitor.this) {
  	        lastTemperatureCheck = SystemClock.elapsedRealtime();
  	        core.cacheManager.beginEvent("Battery-Temperature events");
  	        // A failed read is only logged, not thrown, so the fixed-rate task keeps running.
  	        if (!core.eventServices.batteryMonitor.checkTemperature(core.context))
  	          core.appContext.errorLogger.log("Battery-Temperature could not be obtained");
  	        core.cacheManager.endEvent("Battery-Temperature events");
  	      }
	      } 
	    }, delay, 5 * 60 * 1000, TimeUnit.MILLISECONDS);
	  }
	}
	
	/**
	 * Cancels without interrupting a run in progress, and clears the field so
	 * startTemperatureMonitoring can schedule again.
	 */
	public synchronized void stopTemperatureMonitoring() {
	  temperatureTask.cancel(false);
	  temperatureTask = null;
	}
	
  /**
   * Updates level and plug state from a battery intent, stops data collection on any change, and
   * records a counter event on every call.
   */
  synchronized void handleBatteryChanged(Intent batteryIntent) {
    try {
      boolean batteryLevelChanged = false;
      boolean batteryPlugChanged = false;
      
      int rawLevel = batteryIntent.getIntExtra("level", -1);
      int scale = batteryIntent.getIntExtra("scale", -1);
      if (rawLevel >= 0 && scale > 0) {
        // Integer division floors the result: level 45 of scale 50 gives 90; 7 of 9 gives 77.
        Integer level = rawLevel * 100 / scale;
        // The first reading is compared against null, so it always counts as a change.
        batteryLevelChanged = !level.equals(batteryLevel);
        batteryLevel = level;
      } else {
        batteryLevel = null;
      }
      
      int rawPlugged = batteryIntent.getIntExtra("plugged", -1);
  	  // A positive plugged extra means some power source is attached; 0 means battery power.
  	  if (rawPlugged >= 0) {
  	    Boolean isPlugged = rawPlugged > 0;
  	    batteryPlugChanged = !isPlugged.equals(plugged);
  	    plugged = isPlugged;
  	  } else {
  	    plugged = null;
  	  }
  	  
  	  if (batteryLevelChanged || batteryPlugChanged) {
  	    if (core.coreTasks!=null) core.coreTasks.stopDataCollection();
  	  }
  	  
  	  if (core.cacheManager != null) {
  	    // Recorded whether or not either value changed.
  	    NxCore.getInstance().cacheManager.recordEvent(EventFactory.counterEvent("BatteryLevel", new Object[] {"level", batteryLevel, "AC Power", plugged ? "ON" : "OFF"}));
    	}
    }
    catch (Exception e) {
      // Log the error instead of crashing
      NxCore.getInstance().appContext.errorLogger.log(e);
    }
  }
  
  /**
   * Reads the sticky ACTION_BATTERY_CHANGED intent (a null receiver registers nothing). It returns
   * false only when that intent cannot be obtained.
   */
  final public boolean checkTemperature(Context context) {
    Intent batteryIntent;
    try {
      batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      if (batteryIntent == null) return false;
    } catch (Exception e) {
      return false;
    }
    int rawLevel = batteryIntent.getIntExtra("temperature", -1);
    // The extra is in tenths of a degree Celsius: 385 becomes 38.5. A missing extra gives -0.1.
    temperature = rawLevel / 10.0;
    // Temperature episodes are tracked only on battery power. While plugged in, or while the plug
    // state is unknown, highTemperature keeps its value.
    if (Boolean.FALSE.equals(plugged)) {
      if (highTemperature != null && highTemperature) {
        if ((highTemperature != null && highTemperature) && (temperature < 40.0)) {
          highTemperature = false;
          LinkedList<GeneralEvent> events = new LinkedList<>();
          events.add(new GeneralEvent(SystemClock.elapsedRealtime(), GeneralEventType.HighTemperatureFinished));
          core.bufferStore.addWifiEntries(events);
        }
      } else {
        // Crossing 40.0 reports HighTemperatureStarted once. Dropping below 40.0 later reports
        // HighTemperatureFinished once, because highTemperature records which side was last
        // reported.
        if (temperature >= 40.0) {
          highTemperature = true;
          LinkedList<GeneralEvent> events = new LinkedList<>();
          events.add(new GeneralEvent(SystemClock.elapsedRealtime(), GeneralEventType.HighTemperatureStarted));
          core.bufferStore.addWifiEntries(events);
        }
      }
    }
    return true;
  }
  
  /**
   * Runs the current sticky battery intent through handleBatteryChanged on the caller's thread.
   * The nested synchronized call re-enters the same monitor.
   */
  final synchronized public void readBatteryState(Context context) {
    try {
      Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      if (batteryIntent != null) {
          handleBatteryChanged(batteryIntent);
      }
    } catch (Exception e) {
      NxCore.getInstance().appContext.errorLogger.log(e);
    }
  }
  
  public void startAlarm() {
	  // A null alarmManager means not armed: the first call fetches the service and schedules, and
	  // later calls do nothing until cancelAlarm resets it.
	  if (alarmManager == null) {
    	alarmManager = (AlarmManager) core.context.getSystemService(Context.ALARM_SERVICE);
      scheduleAlarm();
	  }
  }
  
  /**
   * Ties the drainage alarm to the background monitoring start and stop notifications.
   */
  private final class BatteryListener implements BackgroundMonitoringSubscriber.Listener {
    @Override
    public final void onBackgroundMonitoringStarted() {
      startAlarm();
    }
    @Override
    public final void onBackgroundMonitoringStopped() {
      cancelAlarm();
    }
  }
  
  /**
   * Refreshes battery state, then queues a BatteryLow event. It fires when the flag was set (true
   * initially and again after each power connect) or when the comparison of lastReportedLevel with
   * batteryLevel fires. getAndSet clears the flag in the same step, so it triggers one report.
   */
  final synchronized public void checkBatteryLow(Context context) {
    readBatteryState(context);
    if (lowBatteryFlag.getAndSet(false) || lastReportedLevel != batteryLevel) {
      core.appContext.errorLogger.log("DETECTED BATTERY LOW EVENT");
      GeneralEvent event = new GeneralEvent(SystemClock.elapsedRealtime(), GeneralEventType.BatteryLow);
      LinkedList<GeneralEvent> events = new LinkedList<>();
      events.add(event);
      core.bufferStore.addWifiEntries(events);
      lastReportedLevel = batteryLevel;
    }
  }

  /**
   * One-shot wake-up alarm ten minutes ahead on the elapsed-realtime clock. From API 19 set became
   * inexact, so setExact keeps the spacing. The receiver calls this again after each drainage
   * check, forming a ten-minute chain that stops once cancelAlarm nulls alarmManager.
   */
  @SuppressLint("NewApi")
  void scheduleAlarm() {
    AlarmManager manager = alarmManager;
    if (manager == null) return;
    if (Build.VERSION.SDK_INT >= 19) {
      manager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000 * 60 * 10, alarmIntent);
    } else {
      manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000 * 60 * 10, alarmIntent);
    }
  }

  public void cancelAlarm() {
    // alarmManager is reset only when an intent was cancelled, which lets startAlarm arm again.
    if (alarmManager != null && alarmIntent != null) {
      alarmManager.cancel(alarmIntent);
      alarmManager = null;
    }
  }
  
  public LinkedList<Integer> drainageWindow = new LinkedList<>(); // Each item is a battery level, sampled on every drainage alarm
  AtomicBoolean lowBatteryFlag = new AtomicBoolean(true);

  /**
   * Adds one level sample per alarm and reports BatteryDrainage when the level fell by at least
   * the configured percentage across a full window. Example: required period 6 samples and 10
   * percent, stored samples 80,78,76,74,72 and new level 70. The window reaches 6, 80-70=10, and
   * an event is queued with INIT 80, DRAINAGE_PERIOD 60 and END 70.
   */
  final synchronized void checkBatteryDrainage() {
    core.cacheManager.beginEvent("checkBatteryDrainage");
    // Check config
    Integer requiredPercentage = null;
    Integer requiredPeriod = null;
    try {
      Client client = core.persistence.clientRegistry.getCurrentClient();
      if (client != null) {
        Config conf = core.persistence.configCache.getConfig(client.getInstallId());
        if (conf != null) {
          requiredPercentage = conf.getBatteryDrainageEventPercentage();
          if (requiredPercentage != null) {
            // Dividing by 10 turns the configured period into a sample count, matching
            // DRAINAGE_PERIOD below (samples*10). A period of 60 gives 6 samples.
            requiredPeriod = (int) (conf.getBatteryDrainageEventPeriod() / 10.0f);
          }
        }
      }
    } catch (Exception e) {
      // If anything fails, the requiredPeriod stays null
      core.appContext.errorLogger.log("Couldn't obtain the battery drainage config information");
    }
    
    // If required config is missing, we discard the whole window
    if (requiredPeriod == null || requiredPercentage == null) {
      drainageWindow.clear();
      core.cacheManager.endEvent("checkBatteryDrainage");
      return;
    }
    
    // If window exceeds the required size, we reduce it to the right size by discarding oldest items
    int previousWindowSize = drainageWindow.size();
    // Trims oldest samples when the configured window has shrunk below what is stored.
    if (previousWindowSize > requiredPeriod) {
    	core.appContext.errorLogger.log("batteryDrainageWindow = "+drainageWindow+". Length = "+drainageWindow.size()+".");
      while (previousWindowSize > requiredPeriod) {
        drainageWindow.removeFirst();
        previousWindowSize = drainageWindow.size();
      }
    }
    
    // Oldest stored sample, or -1 for an empty window. A -1 sample makes the difference negative,
    // so no event follows.
    int beginLevel = (previousWindowSize > 0) ? drainageWindow.getFirst() : -1;
    int endLevel = (batteryLevel != null) ? batteryLevel : -1;
    
    // An unknown level still enters the window as -1.
    drainageWindow.add(endLevel);
    previousWindowSize++;
    
    // Evaluates only once the window, new sample included, is full and the current level is known.
    if ( previousWindowSize >= requiredPeriod && endLevel >= 0) {
      if (beginLevel-endLevel >= requiredPercentage) {
        // BatteryDrainage detected
        try {
          // Report with attributes
          int drainagePeriod = previousWindowSize * 600 / 60;
          
          GeneralEvent event = new GeneralEvent(SystemClock.elapsedRealtime(), GeneralEventType.BatteryDrainage);
          event.addDetail("INIT_BATTERY_LEVEL", beginLevel);
          event.addDetail("DRAINAGE_PERIOD", drainagePeriod);
          event.addDetail("END_BATTERY_LEVEL", endLevel);
          LinkedList<GeneralEvent> events = new LinkedList<GeneralEvent>();
          events.add(event);
          core.bufferStore.addWifiEntries(events);
          
          // Clear window
          drainageWindow.clear();
        } catch (Exception e) {
          // Protect the service from crashes
          core.appContext.errorLogger.log(e);
        }
      }
      
      // Remove the first position to advance the window
      if (drainageWindow.size()>0) {
      	// Without a detection this drops the oldest sample so the next alarm completes the window
      	// again. After a detection the window is already empty.
      	drainageWindow.removeFirst();
      }
    }
    if (core.coreTasks!=null) core.coreTasks.stopDataCollection();
    core.cacheManager.endEvent("checkBatteryDrainage");
  }
  
  
 
  /**
   * Handles power, battery and drainage-alarm broadcasts; the slower handlers are queued on the
   * executor instead of running on the broadcast thread.
   */
  public final class BatteryReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
    	if (intent != null) { 
      	switch  (intent.getAction()) {
            case Intent.ACTION_POWER_CONNECTED:
                plugged = true;
                core.appContext.errorLogger.log("Battery plugged");
                // Also marks the battery as plugged at once, without waiting for the next
                // battery-changed intent.
                lowBatteryFlag.set(true); // the next low battery check reports again
                break;
            case Intent.ACTION_POWER_DISCONNECTED:
                core.appContext.errorLogger.log("Battery unplugged");
                synchronized (lock) {
                    unpluggedLevel = batteryLevel;
                }
                break;
      	  case "com.swissmobilitysolutions.batterydrainage":
      	    // Acts on the drainage action only when the intent was addressed to this app's own
      	    // package.
      	    if (context.getPackageName().equals(intent.getPackage()) && executor != null) {
      	      // Checks drainage first, then re-arms the next ten-minute alarm.
      	      executor.execute(new Runnable() { public final void run() {checkBatteryDrainage(); scheduleAlarm();} });
      	    }
      	    break;
      	  case Intent.ACTION_BATTERY_CHANGED:
      	    if (executor != null) executor.execute(new Runnable() { public final void run() {handleBatteryChanged(intent);} });
      	  	break;
          }
    	}
		}
  }
  
  public boolean isPlugged() {
    // Unknown plug state counts as not plugged.
    return plugged != null ? plugged : false;
  }
  
  /**
   * Returns the level captured at the last disconnect and clears it, so each disconnect is
   * consumed once; -1 when there is none.
   */
  public int consumeUnpluggedLevel() {
    synchronized (lock) {
      if (unpluggedLevel == null) return -1;
      int level = unpluggedLevel;
      unpluggedLevel = null;
      return level;
    }
  }
  
  public Integer getBatteryLevel() {
    // -1 stands for an unknown level.
    return batteryLevel != null ? batteryLevel : -1;
  }

}
