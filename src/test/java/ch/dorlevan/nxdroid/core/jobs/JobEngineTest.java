package ch.dorlevan.nxdroid.core.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.telephony.TelephonyManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.model.CallDirection;
import ch.dorlevan.nxdroid.core.model.CallStatuses.AccessStatus;
import ch.dorlevan.nxdroid.core.model.TaskStatus;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;
import stub.server.JobSpecs;

/**
 * Test jobs handed out by the measurement server's stand-in, run by the app as the user starts
 * them, against the stand-in's file server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class JobEngineTest {
	private static final int FILE_SIZE = 32 * 1024 * 1024;

	@Rule
	public final EngineRun run = new EngineRun();

	private List<String> fileRequests() {
		List<String> files = new ArrayList<String>();
		for (String request : run.server.requests()) {
			if (request.contains("/files/")) {
				files.add(request);
			}
		}
		return files;
	}

	@Test
	public void httpDownloadStoresTheTransferredBytesAndTheRateFromThem() throws Exception {
		run.server.serveFile("big.bin", new byte[FILE_SIZE]);
		run.server.addJob(42, JobSpecs.spec(42, "download", 60, null, JobSpecs.httpDownload(run.server.fileUrl("big.bin"))));
		final List<TaskReport> reports = run.start().runJob(42);

		assertEquals("[GET /files/big.bin]", fileRequests().toString());
		ContentValues http = run.jobRows("LogHttp", 1).get(0);
		assertEquals(TaskStatus.Ok, TaskStatus.fromInteger(http.getAsInteger("access_status")));
		assertEquals(TaskStatus.Ok, TaskStatus.fromInteger(http.getAsInteger("transfer_status")));
		long bytes = http.getAsLong("transfer_size");
		int millis = http.getAsInteger("transfer_time");
		// Bytes read before the task has counted the connection as made are left out of the count.
		assertTrue("transferred " + bytes, bytes > FILE_SIZE * 9L / 10 && bytes <= FILE_SIZE);
		assertTrue("took " + millis + " ms", millis > 0);

		run.waitFor("1 task report", () -> reports.size() >= 1);
		assertEquals(1, reports.size());
		TaskReport report = reports.get(0);
		assertEquals(Types.TaskType.Http, report.getType());
		assertEquals(Types.NetDirection.Download, report.getNetDirection());
		assertEquals(Integer.valueOf(1), report.getExecutedRepetitions());
		assertEquals(Integer.valueOf(0), report.getFailedRepetitions());
		assertEquals(Integer.valueOf(millis), report.getTransferDuration());
		// bits per second
		assertEquals(Integer.valueOf(Math.round(bytes * 8.0f / (millis / 1000.0f))), report.getAverage());
	}

	@Test
	public void aFailingTaskOfTheChainIsRepeatedAsItsLoopSaysAndTheChainGoesOn() throws Exception {
		run.server.serveFile("small.bin", new byte[64 * 1024]);
		run.server.addJob(43, JobSpecs.spec(43, "chain", 60, null,
				JobSpecs.httpDownload(run.server.fileUrl("missing.bin")).repetitions(3, 2),
				JobSpecs.httpDownload(run.server.fileUrl("small.bin"))));
		final List<TaskReport> reports = run.start().runJob(43);

		assertEquals("[GET /files/missing.bin, GET /files/missing.bin, GET /files/missing.bin, GET /files/small.bin]",
				fileRequests().toString());
		List<ContentValues> rows = run.jobRows("LogHttp", 4);
		assertEquals(4, rows.size());
		for (int i = 0; i < 3; i++) {
			ContentValues attempt = rows.get(i);
			assertEquals(Integer.valueOf(1), attempt.getAsInteger("task_id"));
			assertEquals(Integer.valueOf(i + 1), attempt.getAsInteger("repetition"));
			assertEquals(Integer.valueOf(3), attempt.getAsInteger("repetitions"));
			assertEquals(TaskStatus.UnknownError, TaskStatus.fromInteger(attempt.getAsInteger("access_status")));
		}
		ContentValues next = rows.get(3);
		assertEquals(Integer.valueOf(2), next.getAsInteger("task_id"));
		assertEquals(Integer.valueOf(1), next.getAsInteger("repetition"));
		assertEquals(TaskStatus.Ok, TaskStatus.fromInteger(next.getAsInteger("transfer_status")));

		run.waitFor("2 task reports", () -> reports.size() >= 2);
		assertEquals(2, reports.size());
		assertEquals(Integer.valueOf(3), reports.get(0).getNumberOfRepetitions());
		assertEquals(Integer.valueOf(3), reports.get(0).getExecutedRepetitions());
		assertEquals(Integer.valueOf(3), reports.get(0).getFailedRepetitions());
		assertEquals(Integer.valueOf(1), reports.get(1).getExecutedRepetitions());
		assertEquals(Integer.valueOf(0), reports.get(1).getFailedRepetitions());
	}

	@Test
	public void aCallAttemptThatTimesOutBeforeAccessIsAnAccessTimeout() throws Exception {
		run.phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		run.server.addJob(45, JobSpecs.spec(45, "call", 60, null, new JobSpecs.Task("callTask").set("direction", "MOC")
				.set("calledNumber", "70012345").set("duration", 5).set("accessibilityTimeout", 2)));
		run.start();
		// the host's task is running when the call test pauses it (its AcceptEvent says so)
		NxCore.connected = true;
		run.runJob(45);

		ContentValues call = run.jobRows("LogActiveCall", 1).get(0);
		assertEquals(AccessStatus.AccessTimeout, AccessStatus.fromCode(CallDirection.Moc, call.getAsInteger("access_status")));
	}
}
