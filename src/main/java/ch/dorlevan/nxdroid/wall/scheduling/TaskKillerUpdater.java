/*
 * Keeps a list of task-killer package names in memory and in a repository, and refreshes it from a
 * JSON download on a timer. The constructor loads the stored names, and scheduleNext then queues a
 * DownloadTask at the stored next-run time. Each task downloads on a one-off executor and rebuilds
 * the list from entries whose SDK range fits this device. It then replaces the repository contents
 * and reports an installed, newly listed killer as a card event. Finally it stores the next run
 * time and calls scheduleNext again, which keeps the cycle going.
 */
package ch.dorlevan.nxdroid.wall.scheduling;

import android.os.Build;
import android.os.Bundle;

import ch.dorlevan.log.Logger;
import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardAgent;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.persistence.entity.KillerEntity;
import ch.dorlevan.nxdroid.wall.persistence.logic.PackageNameLogic;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;
import ch.dorlevan.util.DateFormats;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaskKillerUpdater {
  /**
   * The timer's thread runs each DownloadTask, and scheduleNext does nothing while the timer is
   * null.
   */
  public Timer timer;
  /**
   * Current names, replaced in full on each parse, with the prior set copied out first to detect
   * new entries.
   */
  public List<String> killerPackages;
  final WallManager.Services settings;
  final SizedCachedDao<KillerEntity> killerRepository;
  final Logger logger;
  CardAgent eventDispatcher;
  PackageTracker packageTracker;

  public TaskKillerUpdater(WallManager.Services services,
      SizedCachedDao<KillerEntity> repository,
      Logger logger,
      CardAgent agent,
      PackageTracker tracker) {
    this.timer = new Timer();
    this.settings = services;
    this.killerRepository = repository;
    this.logger = logger;
    this.eventDispatcher = agent;
    this.packageTracker = tracker;
    ArrayList<String> arrayList = new ArrayList<>();
    this.killerPackages = arrayList;
    arrayList.addAll(PackageNameLogic.loadPackageNames(this.killerRepository));
  }

  public final void scheduleNext() {
    // Skips scheduling when there is no timer or the URL is shorter than four characters, a test
    // that also covers an empty URL.
    if (this.timer == null ||
        NxConfig.AppKillersJSONUrl.isEmpty() ||
        NxConfig.AppKillersJSONUrl.length() < 4) {
      return;
    }

    long nextRun = this.settings.settingsStore.getKillersTimestamp();
    // A stored time of zero or less is replaced by the current time plus 30000 ms.
    if (nextRun <= 0L) {
      nextRun = 30000L + this.settings.clock.currentTimeMillis();
    }

    Date date = new Date();
    date.setTime(nextRun);
    // A new task is made each time because a TimerTask can be scheduled only once. A date already
    // in the past makes the timer run it at once.
    this.timer.schedule(new DownloadTask((byte) 0), date);
  }

  private final class DownloadTask extends TimerTask {
    private DownloadTask() {
    }

    DownloadTask(byte b) {
    }

    @Override
    public final void run() {
      // A single-thread executor runs the download. Calling shutdown right after submit lets that
      // task finish and then frees the thread, while get below blocks the timer thread until the
      // result arrives.
      ExecutorService executor = Executors.newSingleThreadExecutor(
          new ThreadFactory() {
            @Override
            public final Thread newThread(Runnable runnable) {
              return new Thread(runnable);
            }
          });
      Future<String> submit =
          executor.submit(new JsonDownloader(NxConfig.AppKillersJSONUrl, TaskKillerUpdater.this.logger));
      executor.shutdown();
      try {
        String json = submit.get();
        if (json != null) {
          // Snapshot of the previous names, used both to restore the list on a parse error and to
          // find which names are new.
          ArrayList arrayList = new ArrayList(TaskKillerUpdater.this.killerPackages);
          try {
            // If parsing throws after this, the in-memory list is restored to the previous names,
            // which the repository still holds.
            TaskKillerUpdater.this.killerPackages.clear();
            JSONObject jSONObject = new JSONObject(json);
            // Without an appKillers key the list stays empty, and that empty list is still saved.
            if (jSONObject.has("appKillers")) {
              JSONArray jSONArray = jSONObject.getJSONArray("appKillers");
              for (int i = 0; i < jSONArray.length(); i++) {
                JSONObject jSONObject2 = jSONArray.getJSONObject(i);
                String packageName = jSONObject2.getString("packageName");
                boolean supported = true;
                // minSdk and maxSdk bound the device SDK inclusively; for example, minSdk 21 and
                // maxSdk 28 accept SDK 28 but reject SDK 29. A missing bound is not checked.
                if (jSONObject2.has("minSdk")) {
                  supported = true & (jSONObject2.getInt("minSdk") <= Build.VERSION.SDK_INT);
                }
                if (jSONObject2.has("maxSdk")) {
                  supported = supported & (jSONObject2.getInt("maxSdk") >= Build.VERSION.SDK_INT);
                }
                if (supported) {
                  TaskKillerUpdater.this.killerPackages.add(packageName);
                }
              }
            }

            // The repository is rewritten only after the whole JSON has parsed.
            PackageNameLogic.deleteAll(TaskKillerUpdater.this.killerRepository);
            PackageNameLogic.savePackageNames(TaskKillerUpdater.this.killerRepository, TaskKillerUpdater.this.killerPackages);

            ArrayList arrayList2 = new ArrayList(TaskKillerUpdater.this.killerPackages);
            // New names are those not in the snapshot; for example, old [a, b] and new [b, c]
            // leave [c].
            arrayList2.removeAll(arrayList);
            if (!arrayList2.isEmpty()) {
              // only the first newly listed killer that is installed gets reported
              Iterator it = arrayList2.iterator();
              while (true) {
                boolean hasNext = it.hasNext();
                if (hasNext) {
                  String packageName = (String) it.next();
                  if (TaskKillerUpdater.this.packageTracker.installedPackages.contains(packageName)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("PACKAGE_NAME", packageName);
                    CardEvent cardEvent = new CardEvent(EventType.TaskKillerDetected, bundle);
                    TaskKillerUpdater.this.eventDispatcher.deliver(cardEvent);
                    break;
                  }
                } else {
                  break;
                }
              }
            }
          } catch (JSONException e) {
            TaskKillerUpdater.this.killerPackages.clear();
            TaskKillerUpdater.this.killerPackages.addAll(arrayList);
            WallManager.log("Error parsing task killers JSON: " + e.getMessage());
          } catch (Exception e) {
            // Any other exception is only logged, and the list keeps whatever it holds at that
            // point.
            WallManager.log(e);
          }
        }

        // The next run is now plus the random offset plus the period; for example, now T with
        // offset 60000 and period 3600000 gives T + 3660000. This step runs even when the download
        // returned null or parsing failed.
        long interval = TaskKillerUpdater.this.settings.settingsStore.getKillersPeriod();
        long delay = TaskKillerUpdater.this.settings.settingsStore.getRandomOffset();
        long now = TaskKillerUpdater.this.settings.clock.currentTimeMillis();
        TaskKillerUpdater.this.settings.settingsStore.setKillersTimestamp(((1L * delay) + now) + interval);

        TaskKillerUpdater.this.scheduleNext();

        SimpleDateFormat dateFormat = DateFormats.createFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long nextRun = TaskKillerUpdater.this.settings.settingsStore.getKillersTimestamp();
        WallManager.log("Task killers list downloaded. Next execution at: " + dateFormat.format(new Date(nextRun)));
      } catch (InterruptedException | ExecutionException e) {
        WallManager.log("Error downloading task killers list: " + e.getMessage());
      }
    }
  }
}
