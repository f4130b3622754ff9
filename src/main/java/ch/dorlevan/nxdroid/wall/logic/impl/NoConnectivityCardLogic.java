/*
 * Detects when the device has no cellular service, no Wi-Fi and airplane mode off, and records how
 * long that lasts. meetsCriteria keeps the latest radio, Wi-Fi and airplane states from
 * ServiceStateChanged events, and returns true once all three show that combination and no thread
 * is pending. generateReport then creates an AlarmThread and sets a wake-up alarm alarmDelay ms
 * ahead. When the alarm broadcast arrives, ConnectivityReceiver starts the thread, which stores
 * the elapsed time and notifies the listener. If the state changes before then, the alarm is
 * cancelled, and the thread is either dropped or started at once, depending on whether the delay
 * had already passed.
 */
package ch.dorlevan.nxdroid.wall.logic.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.connector.impl.SystemMonitor;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.TriggeredLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.NoConnectivityDBLogic;
import ch.dorlevan.util.ThreadSafeDateFormat;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class NoConnectivityCardLogic extends TriggeredLogic {
  private final NoConnectivityDBLogic dbLogic;
  private Context context;
  private PendingIntent alarmIntent;
  private AlarmManager alarmManager;
  private AlarmThread alarmThread;
  /**
   * Read from settingsStore when the disconnected combination is first seen. It sets the alarm
   * time and, on recovery, decides whether the alarm was already due.
   */
  private long alarmDelay = 0;
  private final WallManager.Services cardServices;

  /**
   * Each stays null until the first event of its kind, and all three must be set before a card can
   * start.
   */
  private Integer
      radioState = null,
      wifiState = null,
      airplaneState = null;


  private static final List<EventType> triggers =
      new ArrayList<>(Collections.singletonList(EventType.ServiceStateChanged));

  public NoConnectivityCardLogic(NoConnectivityDBLogic logic, WallManager wallManager) {
    this(logic, wallManager.services, wallManager.coreContext.context);
  }

  public NoConnectivityCardLogic(NoConnectivityDBLogic logic, WallManager.Services services, Context context) {
    dbLogic = logic;
    cardServices = services;
    this.context = context;

    // The receiver listens for the same action that generateReport's PendingIntent broadcasts.
    alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
    IntentFilter filter = new IntentFilter("ch.dorlevan.nxdroid.wall.performtaskaction");
    this.context.registerReceiver(new ConnectivityReceiver(), filter);
  }

  private final class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
      // Only broadcasts for this app's package with the expected action start the pending thread.
      // Clearing alarmThread afterwards stops a second broadcast from starting the same thread
      // again.
      if (intent != null && intent.getPackage().equals(NoConnectivityCardLogic.this.context.getPackageName()) &&
          intent.getAction().equals("ch.dorlevan.nxdroid.wall.performtaskaction")) {

        if (alarmThread != null) {
          alarmThread.start();
          alarmThread = null;
        }
      }
    }
  }

  private final class AlarmThread extends Thread {
    final CardLogic.ReportListener2 listener;
    final long startTime;

    AlarmThread(CardLogic.ReportListener2 listener) {
      this.listener = listener;
      // Elapsed realtime keeps counting through sleep and ignores wall-clock changes, so the
      // measured duration survives clock adjustments.
      startTime = SystemClock.elapsedRealtime();
    }

    @Override
    public final void run() {
      // This is the time since generateReport built the thread, so it includes the alarm delay.
      // Example: with alarmDelay at 300000 and the alarm firing on time, about 300000 ms is
      // stored.
      long timeConnected = SystemClock.elapsedRealtime() - startTime;
      int insert = dbLogic.createNoConnectivity((int)timeConnected);

      Bundle extras = null;
      // A negative insert result sends null extras to the listener.
      if (insert >= 0) {
        extras = new Bundle();
        extras.putInt("CARD_TYPE", CardType.NoConnectivity.getValue());
        extras.putLong("TIMESTAMP", cardServices.clock.currentTimeMillis());
        extras.putLong("TIME_IN_NO_CONNECTIVITY", timeConnected);
      }

      listener.onReport(extras);
    }
  }

  @Override
  public final List<EventType> getTriggers2() {
    return triggers;
  }

  @Override
  public final boolean isEligible() {
    return true;
  }

  @Override
  public final boolean meetsCriteria(CardEvent e, int cardLimit) {
    if (e.type == EventType.ServiceStateChanged) {
      // getInt gives 0 when SERVICE_STATE is missing. Any code that is not one of the radio or
      // Wi-Fi codes is stored as the airplane-mode state.
      Integer newState = e.data.getInt("SERVICE_STATE");
      if (newState == SystemMonitor.MonitorStateCode.RADIO_IN_SERVICE.code.intValue()
          || newState == SystemMonitor.MonitorStateCode.RADIO_OUT_OF_SERVICE.code.intValue()) {
        radioState = newState; //radio state changed
      } else if(newState == SystemMonitor.MonitorStateCode.WIFI_CONNECTED.code.intValue()
          || newState == SystemMonitor.MonitorStateCode.WIFI_NOT_CONNECTED.code.intValue()) {
        wifiState = newState; //wifi state changed
      } else { //airplane mode state
        airplaneState = newState;
      }

      // Only RADIO_OUT_OF_SERVICE together with WIFI_NOT_CONNECTED and AIRPLANE_MODE_DISABLED
      // starts a card. While a thread is pending, further matching events return false, so no
      // second alarm is set.
      if (radioState != null && radioState == SystemMonitor.MonitorStateCode.RADIO_OUT_OF_SERVICE.code.intValue() &&
          wifiState != null && wifiState == SystemMonitor.MonitorStateCode.WIFI_NOT_CONNECTED.code.intValue() &&
          airplaneState != null && airplaneState == SystemMonitor.MonitorStateCode.AIRPLANE_MODE_DISABLED.code.intValue()) {
        //initialize no connectivity alarm/card
        if (alarmThread == null) {
          alarmDelay = cardServices.settingsStore.getNoConnectivityCheckTime();
          return true;
        }
      } else if (alarmThread != null) {
        // Any other combination while a thread is pending means connectivity came back before the
        // report was sent.
        if (alarmIntent != null) {
          alarmManager.cancel(alarmIntent);
        }

        long timeConnected = SystemClock.elapsedRealtime() - alarmThread.startTime;
        // Example: with alarmDelay at 600000, recovery after 200000 ms drops the thread without a
        // card, while recovery after 700000 ms starts it now.
        if (timeConnected < alarmDelay) {
          // A non-null alarmThread has not been started yet, so clearing the reference below means
          // it never runs.
          alarmThread.interrupt();
          WallManager.log("An alarm has been interrupted due to device has recovered connectivity.");
        } else {
          // The alarm time has already passed without the alarm firing, so report now.
          alarmThread.start();
          WallManager.log("Seems like an alarm is still scheduled and connectivity is recovered " +
              "but the trigger alarm time was already passed. " +
              "Most likely the doze has delayed our alarm trigger for some reason.");
        }

        alarmThread = null; //delete thread instance
      }
    }

    return false;
  }

  @Override
  public final void generateReport(CardLogic.ReportListener2 listener) {
    // The thread must exist before the alarm fires, because the receiver starts whatever is stored
    // here.
    alarmThread = new AlarmThread(listener);

    Intent i = new Intent("ch.dorlevan.nxdroid.wall.performtaskaction");
    i.setPackage(context.getPackageName());
    // FLAG_CANCEL_CURRENT with a fixed request code replaces any earlier PendingIntent of this
    // kind.
    alarmIntent = PendingIntent.getBroadcast(context, 100021, i, PendingIntent.FLAG_CANCEL_CURRENT);

    long reportTime = cardServices.clock.currentTimeMillis() + alarmDelay;

    // The alarm call is chosen by API level: API 23 and above can fire while the device is idle,
    // API 21 and above use setExact, and older versions use set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
          reportTime, alarmIntent);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      alarmManager.setExact(AlarmManager.RTC_WAKEUP, reportTime, alarmIntent);
    } else {
      alarmManager.set(AlarmManager.RTC_WAKEUP, reportTime, alarmIntent);
    }

    DateFormat df =  new ThreadSafeDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    // The scheduled time is logged in GMT, whatever the device's zone.
    df.setTimeZone(TimeZone.getTimeZone("gmt"));
    WallManager.log("Next \"NoConnectivity\" alarm scheduled at " + df.format(new Date(reportTime)));
  }
}
