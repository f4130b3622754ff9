package ch.dorlevan.nxdroid.lib;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.lib.events.listener.ServerCommListener;
import ch.dorlevan.nxdroid.lib.service.NxDroidService;

import static org.junit.Assert.assertEquals;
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
}
