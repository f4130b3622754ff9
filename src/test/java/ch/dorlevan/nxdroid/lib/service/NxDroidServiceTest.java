package ch.dorlevan.nxdroid.lib.service;

import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.List;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.model.CallDirection;
import ch.dorlevan.nxdroid.core.persistence.entities.DayCallResults;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogCall;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogIp;
import stub.server.Installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background monitoring service, created from the start intent the app sends, records what the
 * phone does into the passive session: the calls the telephony service reports and the traffic of
 * every second. Started at boot (by NxBroadcastReceiver) on a device the app was never set up on, it
 * stops itself.
 */
@RunWith(RobolectricTestRunner.class)
public class NxDroidServiceTest {

	@Rule
	public final EngineRun run = new EngineRun();

	/** Bytes sent and received, summed over the session's IP log. */
	private static long[] traffic(NxCore core, Session session) {
		long up = 0, down = 0;
		for (LogIp ip : core.coreTasks.store.ip.findAll()) {
			if (session.getSessionId().equals(ip.getSessionId())) {
				up += ip.getTotalTrafficUp();
				down += ip.getTotalTrafficDown();
			}
		}
		return new long[] { up, down };
	}

	@Test
	public void atBootWithoutAServerTheServiceStopsBeforeStartingTheEngine() throws Exception {
		// the app was never set up: no server end point is stored
		new NxBroadcastReceiver().onReceive(run.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent startIntent = run.host.peekNextStartedService();
		assertEquals(NxDroidService.class.getName(), startIntent.getComponent().getClassName());
		assertTrue(startIntent.getBooleanExtra("poweron", false));
		run.waitFor("the service to stop itself", () -> run.service(NxDroidService.class) != null
				&& shadowOf(run.service(NxDroidService.class)).isStoppedBySelf());
		assertNull(NxCore.getInstance());
	}

	@Test
	public void recordsTheCallsAndTheTrafficOfThePassiveSession() throws Exception {
		// byte counters of the device since boot
		int tx = 1000, rx = 5000;
		ShadowTrafficStats.setTotalTxBytes(tx);
		ShadowTrafficStats.setTotalRxBytes(rx);
		run.start();

		// the service registers the installation and opens a passive session for the subscriber
		final Session session = run.awaitLiveSession();
		List<Installation> installations = run.server.installations();
		assertEquals(1, installations.size());
		assertEquals(session.getInstallId(), installations.get(0).installId);

		// three seconds of traffic: 20000 bytes sent and 80000 received in each
		for (int i = 0; i < 3; i++) {
			tx += 20000;
			rx += 80000;
			ShadowTrafficStats.setTotalTxBytes(tx);
			ShadowTrafficStats.setTotalRxBytes(rx);
			run.runFor(1000);
		}
		// an incoming call: it rings, is answered and hung up
		run.phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+59170000001");
		run.runFor(1000);
		run.phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "+59170000001");
		run.runFor(1000);
		run.runFor(1000);
		run.phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);

		final NxCore core = run.core;
		LogCall call = run.waitFor("the call record", () -> {
			for (LogCall c : core.coreTasks.store.call.findAll()) {
				if (session.getSessionId().equals(c.getSessionId())) {
					return c;
				}
			}
			return null;
		});
		assertEquals(CallDirection.Mtc, call.getDirection());
		assertTrue("the call ends after it started", call.getEndMilisecsElapsed() > call.getMilisecsElapsed());
		List<DayCallResults> dayCalls = core.coreTasks.userReportsDaos.dayCallResult.findAll();
		assertEquals(1, dayCalls.size());
		assertEquals(call.getInitTimestamp(), dayCalls.get(0).getInitTimestamp());
		assertEquals(CallDirection.Mtc, dayCalls.get(0).getDirection());

		// every byte moved is in the session's per-second IP log, once
		run.waitFor("the traffic in the IP log", () -> traffic(core, session)[0] >= 60000);
		long[] totals = traffic(core, session);
		assertEquals(60000, totals[0]);
		assertEquals(240000, totals[1]);
	}
}
