package ch.dorlevan.nxdroid.app.wall;

import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.app.MainActivity;
import ch.dorlevan.nxdroid.app.ui.selfcare.datausage.DataUsageActivity;
import ch.dorlevan.nxdroid.app.wall.highlights.HighlightViewHolder;
import ch.dorlevan.nxdroid.app.wall.options.OptionsDialog;
import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.report.CardItem;

import static ch.dorlevan.nxdroid.app.wall.WallScreen.batteryDrainage;
import static ch.dorlevan.nxdroid.app.wall.WallScreen.engineCards;
import static ch.dorlevan.nxdroid.app.wall.WallScreen.ids;
import static ch.dorlevan.nxdroid.app.wall.WallScreen.lowStorage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wall on the main screen: it shows the cards that the wall engine holds (newest first, below
 * the highlight), lets the user swipe a card away and act on a card.
 */
@RunWith(RobolectricTestRunner.class)
public class WallFragmentTest {

	@Rule
	public final EngineRun running = new EngineRun();
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private WallScreen wall;

	@Before
	public void setUp() throws Exception {
		// the device clock follows the wall clock: the snackbar's undo stays for its seconds
		running.clockSpeed = 1;
		controller = running.openMain();
		main = controller.get();
		wall = new WallScreen(running, main);
	}

	@Test
	public void wallShowsEngineCardsInItsOrder() throws Exception {
		// the engine's first cards (made on its first start), then two made from readings
		lowStorage();
		wall.awaitNewest(CardType.LowStorage);
		batteryDrainage();
		wall.awaitNewest(CardType.BatteryDrainage);

		List<Integer> engine = ids(engineCards());
		assertTrue(engine.size() > 2);
		for (int i = 1; i < engine.size(); i++) {
			assertTrue("newest first", engine.get(i - 1) > engine.get(i));
		}
		assertTrue("the highlight heads the wall", wall.holderAt(0) instanceof HighlightViewHolder);
		assertEquals(main.getString(R.string.battery_drainage_card_title), wall.title(1));
		assertEquals(main.getString(R.string.low_storage_title), wall.title(2));

		// the wall opened again asks the engine for all its cards
		((NavigationView) main.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.drawer_wall, 0);
		running.runFor(100);
		wall.awaitNewest(CardType.BatteryDrainage);
		assertEquals(engine, ids(wall.shownCards()));
		assertEquals(main.getString(R.string.low_storage_title), wall.title(2));
	}

	@Test
	public void swipedCardLeavesWallAndEngineUntilUndone() throws Exception {
		lowStorage();
		wall.awaitNewest(CardType.LowStorage);
		final CardItem low = wall.shownCards().get(0);
		int before = wall.shownCards().size();

		swipe(wall.holderAt(1).itemView);
		running.waitFor("the card to leave the engine", () -> !ids(engineCards()).contains(low.getId()));
		assertEquals(before - 1, wall.shownCards().size());
		assertEquals(ids(engineCards()), ids(wall.shownCards()));

		// the snackbar's undo brings the card back, on the wall and in the engine
		View undo = findText(main.getWindow().getDecorView(), main.getString(R.string.snackbar_action));
		assertNotNull("the snackbar offers to undo", undo);
		undo.performClick();
		running.waitFor("the card back in the engine", () -> ids(engineCards()).contains(low.getId()));
		assertEquals(ids(engineCards()), ids(wall.shownCards()));
	}

	@Test
	public void cardActionOpensTheScreenItNames() throws Exception {
		// a data plan set up by the user makes the data plan information card
		ch.dorlevan.nxdroid.lib.Settings.setMobileDataPlan(1073741824L, 1, running.app);
		wall.awaitNewest(CardType.DataPlanInformation);
		wall.holderAt(1).itemView.findViewById(R.id.card_button).performClick();
		assertEquals(DataUsageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// a card naming a system screen opens it by its action
		lowStorage();
		wall.awaitNewest(CardType.LowStorage);
		wall.holderAt(1).itemView.findViewById(R.id.card_button).performClick();
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, settings.getAction());
	}

	@Test
	public void cardMenuOpenAtRotationIsNotRestoredWithoutItsCard() throws Exception {
		lowStorage();
		wall.awaitNewest(CardType.LowStorage);
		wall.holderAt(1).itemView.findViewById(R.id.card_more_button).performClick();
		running.runFor(100);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("") instanceof OptionsDialog);

		main = controller.recreate().get();
		running.runFor(100);
		assertFalse("a card menu without its card", main.getSupportFragmentManager().findFragmentByTag("") instanceof OptionsDialog);
		// the card's button opens the menu again
		WallScreen rotated = new WallScreen(running, main);
		rotated.awaitNewest(CardType.LowStorage);
		rotated.holderAt(1).itemView.findViewById(R.id.card_more_button).performClick();
		running.runFor(100);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("") instanceof OptionsDialog);
	}

	/** A finger drags the card to the right and lifts. */
	private void swipe(View card) throws Exception {
		RecyclerView list = wall.list();
		float y = card.getTop() + card.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, y, 0));
		for (int step = 1; step <= 10; step++) {
			SystemClock.sleep(10);
			list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 20 + step * 25, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 270, y, 0));
		running.runFor(100);
	}

	private static View findText(View view, String text) {
		if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
