package ch.dorlevan.nxdroid.core.export;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.lib.NxDroid;
import stub.server.Packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PassiveLogWriterAgentTest {

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void aRecordedSessionPartIsUploadedAndTheServerHoldsIt() throws Exception {
		run.start();
		// the periodic send is an hour away: only the part asked for below is sent
		SettingsStore.setNextSendTimeMillis(System.currentTimeMillis() + 3600 * 1000L);
		run.awaitRegistered();
		final PassiveSessionManager recorder = run.core.coreTasks.recorder;
		run.waitFor("the passive session", () -> recorder.session != null);
		run.runFor(3000);

		// the user sends what was recorded so far
		assertTrue(NxDroid.sharedInstance().sendPartialLogFile());
		run.waitFor("the packet", () -> !run.server.packets().isEmpty());

		Packet packet = run.server.packets().get(0);
		assertEquals(1, run.server.packets().size());
		assertEquals(run.client().getInstallId(), packet.installId);
		assertEquals("Passive", packet.sessionType);
		assertEquals("Manual", packet.partTrigger);
		assertTrue(packet.recoverable);
		assertNotNull(packet.zip);
		assertTrue(entries(packet.zip.getContent()).toString(), entries(packet.zip.getContent()).contains("session.csv"));
		// the upload's Content-MD5 is the base64 of the digest of its bytes
		assertTrue(packet.zip.isComplete());
		byte[] md5 = MessageDigest.getInstance("MD5").digest(packet.zip.getContent());
		assertEquals(Base64.getEncoder().encodeToString(md5), packet.zip.contentMd5);
		// the app moved on to the next packet the server expects
		run.waitFor("the next expected packet", () -> run.client().getExpectedPacketId() == 2);
		assertEquals(1, run.server.installation(packet.installId).getSecuredPacketId());
	}

	@Test
	public void aReceivedSmsBodyIsHashedAsTheFullSha256Hex() throws Exception {
		run.start();
		run.waitFor("the sms session recorder", () -> run.core.coreTasks.sessionEndRecorder != null);
		// the digest holds bytes below 0x10 (01, 0d), each kept as two digits
		assertEquals("c4d6a24e718f01a14ccb601526ce0dc69df88d166054fc7b33c8b1399a947ead",
				run.core.coreTasks.sessionEndRecorder.sha256Hex("NxSms1_0123456789abcdef0123456789abcdefqos"));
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
