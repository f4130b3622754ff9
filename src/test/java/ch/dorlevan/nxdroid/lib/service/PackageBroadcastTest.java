package ch.dorlevan.nxdroid.lib.service;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ch.dorlevan.nxdroid.app.ui.RunningApp;
import ch.dorlevan.nxdroid.app.wall.WallScreen;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.report.CardItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's package broadcasts reach the wall: a task killer of the list the server handed out,
 * installed while the app runs, makes the "Task killer detected" card without a new list download.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageBroadcastTest {

	private RunningApp run;

	@After
	public void stop() throws Exception {
		if (run != null) {
			run.stop();
		}
	}

	@Test
	public void installedTaskKillerMakesItsCard() throws Exception {
		run = new RunningApp();
		run.server.addTaskKiller("com.example.cleaner", null, null); // not installed yet
		run.app.getSharedPreferences("NxWallSettingsPrefs", 0).edit()
				.putLong("killers_timestamp", System.currentTimeMillis() - 60000L).commit();
		run.start();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return NxDroid.sharedInstance().getWallAPI().getAppKillers().contains("com.example.cleaner");
			}
		});
		assertTrue(killerCards().isEmpty());

		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.cleaner";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(run.app.getPackageManager()).installPackage(info);
		run.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.cleaner")));

		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !killerCards().isEmpty();
			}
		});
		assertEquals(1, run.server.taskKillerDownloads());
	}

	/** The wall's "Task killer detected" cards, as the wall screen asks for them. */
	private static List<CardItem> killerCards() throws Exception {
		final List<CardItem> cards = new ArrayList<CardItem>();
		final CountDownLatch done = new CountDownLatch(1);
		WallManager.getInstance().requestCards(new WallScreen.Answers() {
			@Override
			public void onCards(List<CardItem> list) {
				for (CardItem card : list) {
					if (card.getType() == CardType.TaskKillerInstalled) {
						cards.add(card);
					}
				}
				done.countDown();
			}
		});
		assertTrue("the wall answers", done.await(60, TimeUnit.SECONDS));
		return cards;
	}

	/** Polls for up to 60 s while the main thread runs what is due. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
