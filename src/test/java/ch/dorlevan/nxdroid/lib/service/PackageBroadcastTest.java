package ch.dorlevan.nxdroid.lib.service;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.app.wall.WallScreen;
import ch.dorlevan.nxdroid.lib.NxDroid;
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

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void installedTaskKillerMakesItsCard() throws Exception {
		run.server.addTaskKiller("com.example.cleaner", null, null); // not installed yet
		run.app.getSharedPreferences("NxWallSettingsPrefs", 0).edit()
				.putLong("killers_timestamp", System.currentTimeMillis() - 60000L).commit();
		run.start();
		run.awaitRegistered();
		run.waitFor("the task killer list is downloaded",
				() -> NxDroid.sharedInstance().getWallAPI().getAppKillers().contains("com.example.cleaner"));
		assertTrue(killerCards().isEmpty());

		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.cleaner";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(run.app.getPackageManager()).installPackage(info);
		run.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.cleaner")));

		run.waitFor("the task killer's card", () -> !killerCards().isEmpty());
		assertEquals(1, run.server.taskKillerDownloads());
	}

	/** The wall's "Task killer detected" cards, as the wall screen asks for them. */
	private static List<CardItem> killerCards() throws Exception {
		List<CardItem> cards = new ArrayList<CardItem>();
		for (CardItem card : WallScreen.engineCards()) {
			if (card.getType() == CardType.TaskKillerInstalled) {
				cards.add(card);
			}
		}
		return cards;
	}
}
