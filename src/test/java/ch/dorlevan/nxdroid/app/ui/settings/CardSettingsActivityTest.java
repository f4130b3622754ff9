package ch.dorlevan.nxdroid.app.ui.settings;

import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.app.MainActivity;
import ch.dorlevan.nxdroid.app.ui.settings.settingWidget.SettingOptionSeekbar;
import ch.dorlevan.nxdroid.app.wall.WallScreen;
import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardCategory;
import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.report.CardItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The card settings list the card types of a category; a type turned off there makes no more cards
 * on the wall, and its notifications are off too.
 */
@RunWith(RobolectricTestRunner.class)
public class CardSettingsActivityTest {

	@Rule
	public final EngineRun running = new EngineRun();

	@Test
	public void cardTypeTurnedOffKeepsItsCardsOffTheWall() throws Exception {
		ActivityController<MainActivity> main = running.openMain();
		WallScreen wall = new WallScreen(running, main.get());

		// settings, device cards
		main.pause();
		SettingsActivity settings = running.<SettingsActivity>open(new Intent(main.get(), SettingsActivity.class));
		settings.findViewById(R.id.deviceSettings).performClick();
		Intent deviceCards = shadowOf(settings).getNextStartedActivity();
		assertEquals(CardCategory.Device, deviceCards.getSerializableExtra("CARD_CATEGORY"));
		final CardSettingsActivity cards = running.<CardSettingsActivity>open(deviceCards);
		running.waitFor("the low storage row", () -> row(cards, "Low storage") != null);
		View lowStorage = row(cards, "Low storage");
		CheckBox check = (CheckBox) lowStorage.findViewById(R.id.setting_option_check);
		assertTrue(check.isChecked());
		lowStorage.findViewById(R.id.selectable_row).performClick();
		assertFalse(check.isChecked());
		assertFalse(CardNotificationSettings.isCardTypeNotificationEnabled(CardType.LowStorage, running.app));
		awaitListening(false);

		// back on the wall: a low storage reading makes no card, other readings still do
		main.resume();
		running.runFor(100);
		WallScreen.lowStorage();
		WallScreen.batteryDrainage();
		wall.awaitNewest(CardType.BatteryDrainage);
		for (CardItem card : WallScreen.engineCards()) {
			assertTrue(card.getType() != CardType.LowStorage);
		}

		// turned on again, the type makes cards again
		main.pause();
		final CardSettingsActivity again = running.<CardSettingsActivity>open(deviceCards);
		running.waitFor("the low storage row", () -> row(again, "Low storage") != null);
		CheckBox off = (CheckBox) row(again, "Low storage").findViewById(R.id.setting_option_check);
		assertFalse("the settings show the type off", off.isChecked());
		row(again, "Low storage").findViewById(R.id.selectable_row).performClick();
		awaitListening(true);
		main.resume();
		running.runFor(100);
		WallScreen.lowStorage();
		wall.awaitNewest(CardType.LowStorage);
	}

	@Test
	public void secondRowAddedHiddenOpensOnRowClick() {
		SettingOptionSeekbar option = new SettingOptionSeekbar(running.app);
		option.addSecondRow(new SettingOptionSeekbar(running.app));
		View second = option.findViewById(R.id.second_row);
		assertEquals(View.GONE, second.getVisibility());
		option.findViewById(R.id.selectable_row).performClick();
		assertEquals(View.VISIBLE, second.getVisibility());
	}

	@Test
	public void seekbarWithoutAFormatShowsTheValueMovedTo() {
		SettingOptionSeekbar option = new SettingOptionSeekbar(running.app);
		((SeekBar) option.findViewById(R.id.setting_option_seekbar)).setProgress(40);
		assertEquals("40", ((TextView) option.findViewById(R.id.setting_option_seekbar_value)).getText().toString());
	}

	@Test
	public void seekbarFromALayoutKeepsItsFormatAndRange() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.settingSeekBarFormat, "%d min")
				.addAttribute(R.attr.settingSeekBarMin, "5").addAttribute(R.attr.settingSeekBarMax, "120")
				.addAttribute(R.attr.settingSeekBarStep, "5").build();
		SettingOptionSeekbar option = new SettingOptionSeekbar(running.app, attrs);
		((SeekBar) option.findViewById(R.id.setting_option_seekbar)).setProgress(3);
		assertEquals("20 min", ((TextView) option.findViewById(R.id.setting_option_seekbar_value)).getText().toString());
	}

	/** Waits until the wall engine has applied the setting: its low storage logic hears readings or not. */
	private void awaitListening(boolean listening) throws Exception {
		WallManager engine = WallManager.getInstance();
		Object logic = engine.cardLogics.get(CardType.LowStorage);
		running.waitFor("the wall engine to apply the setting", () -> {
			synchronized (engine.logicManager.lock) {
				return engine.logicManager.cards.contains(logic) == listening;
			}
		});
	}

	/** The row of the card type list with the given title. */
	private static View row(CardSettingsActivity activity, String title) {
		ViewGroup list = (ViewGroup) activity.findViewById(R.id.list_view_cards);
		if (list == null) {
			return null;
		}
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.setting_option_title);
			if (name != null && title.equals(name.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}
}
