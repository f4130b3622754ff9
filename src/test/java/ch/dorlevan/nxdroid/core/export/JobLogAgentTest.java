package ch.dorlevan.nxdroid.core.export;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.test.Job;
import stub.server.JobSpecs;
import stub.server.Packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JobLogAgentTest {

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void aJobTheServerHandsOutRunsAndItsResultIsUploaded() throws Exception {
		run.server.serveFile("blob.bin", new byte[256 * 1024]);
		String spec = JobSpecs.spec(7, "Download", 60, null,
				JobSpecs.httpDownload(run.server.fileUrl("blob.bin")).repetitions(3, 2));
		// the job allows its results to be uploaded
		run.server.addJob(7, spec.replace("<field id=\"startPassiveSession\"><value>false",
				"<field id=\"startPassiveSession\"><value>true"));
		run.start();
		// the periodic send of the passive session is an hour away: only the job's result is sent
		SettingsStore.setNextSendTimeMillis(System.currentTimeMillis() + 3600 * 1000L);
		run.awaitRegistered();
		final NxDroid nxDroid = NxDroid.sharedInstance();
		run.waitFor("the server's job", () -> !nxDroid.getClientJobs().isEmpty());
		Job job = nxDroid.getClientJobs().get(0);
		assertEquals(Integer.valueOf(7), job.getJobId());
		assertEquals("Download", job.getName());

		// the user runs it
		assertTrue(nxDroid.run(job));
		run.waitFor("the job's packet", () -> !run.server.packets().isEmpty());
		assertEquals(Collections.singletonList(7), run.server.jobDownloads());
		assertEquals(3, Collections.frequency(run.server.requests(), "GET /files/blob.bin"));
		Packet packet = run.server.packets().get(0);
		assertEquals(1, run.server.packets().size());
		assertEquals("Manual", packet.sessionType);
		assertEquals("qos", packet.license);
		assertTrue(packet.recoverable);
		assertTrue(entries(packet.zip.getContent()).toString(), entries(packet.zip.getContent()).contains("http_transfer.csv"));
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
