package ch.dorlevan.nxdroid.wall;

import android.os.Bundle;
import android.os.Environment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.app.wall.WallScreen;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.export.DataPlanRunnable;
import ch.dorlevan.nxdroid.core.export.LowStorageRunnable;
import ch.dorlevan.nxdroid.core.model.TrafficSummary;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.report.CardItem;
import ch.dorlevan.nxdroid.wall.report.DataPlanThresholdItem;
import ch.dorlevan.nxdroid.wall.report.DontShowCardsAgainItem;
import ch.dorlevan.nxdroid.wall.report.LowStorageCardItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The wall as the service runs it: the app initializes NxDroid, which starts NxDroidService; the
 * service builds the core and then the wall (WallManager.create with the card preferences).
 * Readings of the core reach the wall through its connectors and become cards that the screens
 * fetch through IWall.
 */
@RunWith(RobolectricTestRunner.class)
public class WallManagerTest {

	@Rule
	public final EngineRun run = new EngineRun();
	private NxCore core;
	private WallManager wall;

	@Before
	public void setUp() throws Exception {
		startService();
	}

	/**
	 * The storage monitor reads 80 MB free of 4 GB; the low-storage check of the device stats
	 * queues the event, the core tick hands it to the event reports and the wall makes a
	 * low-storage card whose item carries the reading (kB).
	 */
	@Test
	public void lowStorageReadingMakesLowStorageCard() throws Exception {
		// 4096-byte blocks: 1,000,000 in all, 20,000 available
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 20000, 20000);
		core.eventServices.storageMonitor.refresh();
		assertEquals(81920, core.eventServices.storageMonitor.availableKb);

		// the hourly low-storage task of the device stats, run now
		new LowStorageRunnable(core.services.deviceStats).run();

		LowStorageCardItem item = awaitCard(LowStorageCardItem.class);
		assertEquals(Long.valueOf(81920), item.getFreeStorage());
		assertEquals(Long.valueOf(4096000), item.getTotalStorage());
		assertEquals(CardType.LowStorage, item.getType());
	}

	/**
	 * A plan of 100 MB from the 1st with a warning at 80%: 90 MB of mobile downloads recorded today
	 * cross the warning threshold (but not the plan), and the wall makes the threshold card with
	 * the consumption, the plan and the threshold.
	 */
	@Test
	public void trafficOverDataPlanThresholdMakesThresholdCard() throws Exception {
		Settings.setMobileDataPlan(100000000L, 1, run.app);
		Settings.setMobileDataPlanThreshold(80, run.app);

		TrafficSummary traffic = new TrafficSummary(10123, "Browser", "com.example.browser");
		traffic.fourGDown = 60000000L;
		traffic.threeGDown = 30000000L;
		traffic.wifiDown = 500000000L; // wifi does not count toward the plan
		Calendar today = Calendar.getInstance();
		core.persistence.trafficRecorder.saveTraffic(today.get(Calendar.DAY_OF_YEAR), today.get(Calendar.YEAR), traffic, false);

		// the hourly data-plan task of the device stats, run now
		new DataPlanRunnable(core.services.deviceStats).run();

		DataPlanThresholdItem item = awaitCard(DataPlanThresholdItem.class);
		assertEquals(Long.valueOf(90000000L), item.getDataConsumed());
		assertEquals(Long.valueOf(100000000L), item.getMonthlyDataPlan());
		assertEquals(Long.valueOf(80), item.getDataThreshold());
		assertEquals(Integer.valueOf(today.getActualMaximum(Calendar.DAY_OF_MONTH)), item.getDaysInCycle());
	}

	/**
	 * Dismissing a second card of one type makes the "don't show cards again" card, once. After
	 * the service restarts and the wall reloads from its CardDatabase, the dismissed cards stay
	 * away, the "don't show cards again" card is still there, and a later dismissal makes no
	 * second one.
	 */
	@Test
	public void dismissedCardsStayAwayAfterWallReloads() throws Exception {
		Answers answers = new Answers();
		wall.setCardDelegate(answers);
		int first = newLowStorageCard(answers);
		int second = newLowStorageCard(answers);
		wall.removeCard(first, answers);
		wall.removeCard(second, answers);
		final DontShowCardsAgainItem dontShow = awaitCard(DontShowCardsAgainItem.class);
		assertTrue(answers.removed.contains(first) && answers.removed.contains(second));

		run.stopServices();
		startService();

		List<Integer> ids = new ArrayList<Integer>();
		for (CardItem card : cards()) {
			ids.add(card.getId());
		}
		assertFalse(ids.contains(first));
		assertFalse(ids.contains(second));
		assertTrue(ids.contains(dontShow.getId()));

		// the flag is kept: dismissing two more cards makes no second "don't show again" card
		answers = new Answers();
		wall.setCardDelegate(answers);
		wall.removeCard(newLowStorageCard(answers), answers);
		wall.removeCard(newLowStorageCard(answers), answers);
		cards(); // the dismissals have run and handed their events to the card agent
		newLowStorageCard(answers); // made after any card those events made
		int dontShowCards = 0;
		for (CardItem card : cards()) {
			if (card instanceof DontShowCardsAgainItem) {
				dontShowCards++;
			}
		}
		assertEquals(1, dontShowCards);
	}

	/**
	 * Starts the service as the app does (NxDroid.initialize) and waits until the app hears that
	 * it started and the core has its client.
	 */
	private void startService() throws Exception {
		run.start();
		run.waitFor("the core's client", () -> run.client());
		wall = WallManager.getInstance();
		core = run.core;
	}

	/**
	 * A low-storage event as the wall's connectors hand it to the card agent; returns the id of
	 * the card it makes.
	 */
	private int newLowStorageCard(final Answers answers) throws Exception {
		final int known = answers.added.size();
		Bundle data = new Bundle();
		data.putLong("FREE_STORAGE", 81920);
		data.putLong("TOTAL_STORAGE", 4096000);
		wall.logicManager.deliver(new CardEvent(EventType.LowStorage, data));
		run.waitFor("a new card", () -> answers.added.size() > known);
		return answers.added.get(known);
	}

	private <T extends CardItem> T awaitCard(final Class<T> type) throws Exception {
		final List<T> found = new ArrayList<T>();
		run.waitFor("a card of " + type.getSimpleName(), () -> {
				for (CardItem card : cards()) {
				if (type.isInstance(card)) {
					found.add(type.cast(card));
				}
			}
			return !found.isEmpty();
		});
		return found.get(0);
	}

	/** The visible cards, as the wall screen asks for them. */
	private List<CardItem> cards() throws InterruptedException {
		Answers answers = new Answers();
		wall.requestCards(answers);
		assertTrue("the wall answers requestCards", answers.done.await(EngineRun.WAIT_MS, TimeUnit.MILLISECONDS));
		return answers.cards;
	}

	private static class Answers extends WallScreen.Answers {
		final CountDownLatch done = new CountDownLatch(1);
		List<CardItem> cards;
		final List<Integer> added = new CopyOnWriteArrayList<Integer>();
		final List<Integer> removed = new CopyOnWriteArrayList<Integer>();

		@Override
		public void onCards(List<CardItem> cards) {
			this.cards = cards;
			done.countDown();
		}

		@Override
		public void onRemovedCard(int cardId, boolean animate) {
			removed.add(cardId);
		}

		@Override
		public void onNewCardItem(int cardId) {
			added.add(cardId);
		}
	}
}
