package ch.dorlevan.nxdroid.core.export;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.persistence.sqlite.CachedReferencedDao;
import stub.server.Installation;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void aFreshInstallRegistersAndStoresTheConfigurationItIsGiven() throws Exception {
		run.server.setTtlSeconds(1800);
		run.server.setConfigValue("TTL", "7200");
		run.server.setConfigValue("gpsHourQuota", "77");
		run.server.setConfigValue("smsSessionDuration", "600");
		run.server.setLicenseStatus(1, 1);
		run.start();
		// registered, and the license the server gave reaches the configuration once the exchange is over
		Client client = run.awaitRegistered();
		assertEquals(1, run.server.installations().size());
		Installation installation = run.server.installation(client.getInstallId());
		assertEquals(EngineRun.IMEI, installation.userId);
		assertEquals(client.getInstallId(), installation.getField("installationId"));
		assertEquals(run.server.hostingUrl(), client.getEsHostingWsUrl());
		assertEquals(run.server.serverEndPoint(), client.getEsProcessWsUrl());

		// what the server handed out is in the app's database, not only in its cache
		((CachedReferencedDao<?>) NxCore.getInstance().persistenceStore.configs).resetCache();
		Config config = run.config();
		assertEquals(installation.clientId, config.getClientId());
		assertEquals(run.server.serverEndPoint() + "/228/userProfile/1", config.getUserProfileUrl());
		assertEquals(Integer.valueOf(1800), config.getDynamicRefreshPeriod());
		assertEquals(Integer.valueOf(7200), config.getStaticRefreshPeriod());
		assertEquals(Integer.valueOf(77), config.getGpsHourQuota());
		assertEquals(Integer.valueOf(600), config.getSmsSessionDuration());
		assertEquals("1", config.getUserProfile());
		assertEquals(Boolean.TRUE, config.getPassiveSessionsAllowed());
		assertEquals(Boolean.FALSE, config.getFeedbackSessionsAllowed());
	}
}
