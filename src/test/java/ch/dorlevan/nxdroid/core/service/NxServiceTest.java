package ch.dorlevan.nxdroid.core.service;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.lib.NxDroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NxServiceTest {

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void serverErrorAnswersToTheRegistrationAreHandled() throws Exception {
		run.start().awaitRegistered();
		String clientId = run.config().getClientId();
		String hosting = run.client().getEsHostingWsUrl();

		// temporarily unavailable: the registration stays as it was
		run.server.failNext("installationValidator", 503, null);
		refresh();
		assertEquals(503, SettingsStore.getLastServerResponseCode());
		assertEquals(Client.Status.Registered, run.client().getStatus());
		assertEquals(1, count("GET /esb/228/userProfile/"));

		// an answer that is not XML (a proxy's page): nothing of it is taken
		run.server.failNext("installationValidator", 200, "<html><body><p>clientId</html>");
		refresh();
		assertEquals(Client.Status.Registered, run.client().getStatus());
		assertEquals(clientId, run.config().getClientId());
		assertEquals(hosting, run.client().getEsHostingWsUrl());

		// blacklisted by the server: the client is too, and it has no jobs left
		run.server.blacklist(run.client().getInstallId());
		refresh();
		assertEquals(447, SettingsStore.getLastServerResponseCode());
		assertEquals(Client.Status.Blacklisted, run.client().getStatus());
		assertTrue(NxDroid.sharedInstance().getClientJobs().isEmpty());
	}

	/** The user's configuration refresh, until its exchange with the server is over. */
	private void refresh() throws Exception {
		final int before = count("/installationValidator/");
		NxDroid.sharedInstance().refreshConfig();
		run.waitFor("the refresh", () -> count("/installationValidator/") > before
				&& !NxDroid.sharedInstance().isRefreshingConfig());
	}

	private int count(String request) {
		int n = 0;
		for (String r : run.server.requests()) {
			if (r.contains(request)) {
				n++;
			}
		}
		return n;
	}
}
