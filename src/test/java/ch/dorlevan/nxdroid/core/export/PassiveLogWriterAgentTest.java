package ch.dorlevan.nxdroid.core.export;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.lib.EngineRun;
import ch.dorlevan.nxdroid.lib.NxDroid;
import stub.server.Packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PassiveLogWriterAgentTest {

	private EngineRun run;

	@Before
	public void setUp() throws Exception {
		run = new EngineRun();
	}

	@After
	public void tearDown() {
		run.stop();
	}

	@Test
	public void aRecordedSessionPartIsUploadedAndTheServerHoldsIt() throws Exception {
		assertTrue(run.initialize());
		// the periodic send is an hour away: only the part asked for below is sent
		SettingsStore.setRandomSendSeconds(System.currentTimeMillis() + 3600 * 1000L);
		assertTrue(run.awaitRegistered(15));
		final PassiveSessionManager recorder = NxCore.getInstance().coreTasks.recorder;
		assertTrue(run.await(15, () -> recorder.session != null));
		run.runFor(3);

		// the user sends what was recorded so far
		assertTrue(NxDroid.sharedInstance().sendPartialLogFile());
		assertTrue("packets: " + run.server.packets(), run.await(20, () -> !run.server.packets().isEmpty()));

		Packet packet = run.server.packets().get(0);
		assertEquals(1, run.server.packets().size());
		assertEquals(run.client().getInstallId(), packet.installId);
		assertEquals("Passive", packet.sessionType);
		assertEquals("Manual", packet.partTrigger);
		assertTrue(packet.recoverable);
		assertNotNull(packet.zip);
		assertTrue(entries(packet.zip.getContent()).toString(), entries(packet.zip.getContent()).contains("session.csv"));
		// the app moved on to the next packet the server expects
		assertTrue(run.await(5, () -> run.client().getExpectedPacketId() == 2));
		assertEquals(1, run.server.installation(packet.installId).getSecuredPacketId());
	}

	private static List<String> entries(byte[] zip) throws Exception {
		List<String> names = new ArrayList<String>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
			names.add(e.getName());
		}
		return names;
	}
}
