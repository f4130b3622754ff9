package ch.dorlevan.nxdroid.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.b.NetworkStats2;
import ch.dorlevan.nxdroid.lib.events.listener.ServerCommListener;
import ch.dorlevan.nxdroid.lib.service.NxDroidService;
import ch.dorlevan.nxdroid.wall.persistence.CardDatabase;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.ConfigureDataPlanEntity;
import ch.dorlevan.persistence.ReflectiveDefinition;
import ch.dorlevan.persistence.sqlite.SqliteTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NxDroidTest {

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void initializeFromAnActivityStartsTheMonitoringServiceAndReportsSuccess() throws Exception {
		run.start();
		assertEquals("[success]", run.initialization.toString());
		assertEquals(1, run.started.size());
		assertEquals(NxDroidService.class.getName(), run.started.get(0).getComponent().getClassName());
		// the service runs on the endpoint built into the app, and the engine knows the device
		assertEquals(run.server.serverEndPoint(), run.app.getSharedPreferences("NxSettingsPrefs", Context.MODE_PRIVATE)
				.getString("server_end_point", null));
		assertTrue(NxDroid.sharedInstance().isImsiAvailable());
		// a later start of the service is not reported again: the initializer listens once
		run.app.startService(run.started.get(0));
		run.runFor(1000);
		assertEquals("[success]", run.initialization.toString());
	}

	@Test
	public void aListenerAddedThroughNxDroidHearsTheConfigurationRefresh() throws Exception {
		run.start();
		final List<String> heard = new CopyOnWriteArrayList<String>();
		final List<String> removedHeard = new CopyOnWriteArrayList<String>();
		NxDroid nxDroid = NxDroid.sharedInstance();
		nxDroid.addServerCommListener(new ServerCommListener() {
			@Override
			public void onRefreshingConfigurationStart() {
				heard.add("start");
			}

			@Override
			public void onRefreshingConfigurationEnd() {
				heard.add("end");
			}
		});
		ServerCommListener removed = new ServerCommListener() {
			@Override
			public void onRefreshingConfigurationStart() {
				removedHeard.add("start");
			}
		};
		nxDroid.addServerCommListener(removed);
		nxDroid.removeServerCommListener(removed);

		// the user refreshes the configuration
		nxDroid.refreshConfig();
		run.waitFor("the refresh's end", () -> heard.contains("end"));
		assertEquals("start", heard.get(0));
		assertTrue(removedHeard.isEmpty());
		// the refresh was a real exchange with the server
		assertTrue(run.server.requests().toString(), run.server.installations().size() == 1);
	}

	@Test
	public void pulledDatabasesKeepTheDataPlanForTheCurrentSim() throws Exception {
		run.start().awaitRegistered();
		// a data plan card kept for the SIM that was in the phone before
		SqliteTable<ConfigureDataPlanEntity> plans = plans();
		ConfigureDataPlanEntity plan = plans.newInstance();
		plan.setCardId(100);
		plan.setIMSI("736020999999999");
		plans.cache(plan);
		// the diagnostics view (debug level 0), with the SD card mounted: dump, then pull the databases
		SettingsStore.setDebugLogLevel(0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		run.host.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ViewGroup diagnostics = NxDroid.sharedInstance().obtainSettingsDebugView(run.open(new Intent(run.app, Activity.class)));
		assertTrue(click(diagnostics, "Dump database to SD"));
		assertTrue(click(diagnostics, "Pull databases from SD"));
		run.waitFor("the restart asked for after the pull", () -> ShadowDialog.getLatestDialog());
		assertEquals(EngineRun.IMSI, plans().findById2(100).getIMSI());
	}

	@Test
	public void openingTheDiagnosticsViewWithMockLocationsAllowedKeepsTheLocation() throws Exception {
		run.start().awaitRegistered();
		SettingsStore.setDebugLogLevel(0);
		SettingsStore.setMockLocationsAllowed(true);
		NetworkStats2 store = NxCore.getInstance().bufferStore;
		NetworkStats2.LocationInfo location = new NetworkStats2.LocationInfo();
		store.setLocation(location);
		NxDroid.sharedInstance().obtainSettingsDebugView(run.open(new Intent(run.app, Activity.class)));
		// only the user's change of the option invalidates the location
		assertSame(location, store.currentBucket.location);
	}

	private SqliteTable<ConfigureDataPlanEntity> plans() {
		CardDatabase cards = new CardDatabase(run.app);
		cards.openDatabase();
		return new SqliteTable<ConfigureDataPlanEntity>(cards, new ReflectiveDefinition<ConfigureDataPlanEntity>(ConfigureDataPlanEntity.class));
	}

	/** Clicks the diagnostics view's button with that title. */
	private static boolean click(View view, String title) {
		if (view instanceof TextView && title.equals(((TextView) view).getText().toString())) {
			return ((View) view.getParent()).performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (click(((ViewGroup) view).getChildAt(i), title)) {
					return true;
				}
			}
		}
		return false;
	}
}
