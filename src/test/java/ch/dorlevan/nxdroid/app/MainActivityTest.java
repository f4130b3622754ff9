package ch.dorlevan.nxdroid.app;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.app.ui.selfcare.datausage.DataUsageActivity;
import ch.dorlevan.nxdroid.app.ui.settings.SettingsActivity;
import ch.dorlevan.nxdroid.app.wall.WallFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's navigation drawer: each entry opens its section, a section activity that
 * finds NxDroid not initialized goes back through the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public final EngineRun running = new EngineRun();

	@Test
	public void drawerEntryOpensItsSection() throws Exception {
				Context app = running.app;
		MainActivity main = running.openMain().get();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WallFragment);
		Menu drawer = ((NavigationView) main.findViewById(R.id.navigation_drawer)).getMenu();

		// the phone has no usage access setting: the usage-based entries open their screens
		drawer.performIdentifierAction(R.id.drawer_mydatausage, 0);
		assertEquals(DataUsageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		drawer.performIdentifierAction(R.id.drawer_settings, 0);
		Intent settingsIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
		assertTrue((settingsIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		SettingsActivity settings = running.<SettingsActivity>open(settingsIntent);
		assertFalse(settings.isFinishing());
		assertEquals(app.getString(R.string.settings), ((Toolbar) settings.findViewById(R.id.Toolbar)).getTitle().toString());

		// a section opened before NxDroid is initialized goes through the main screen
		running.app.initialized.set(false);
		SettingsActivity early = running.<SettingsActivity>open(settingsIntent);
		assertTrue(early.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(early).getNextStartedActivity().getComponent().getClassName());
	}
}
