package ch.dorlevan.nxdroid.core.jobs.tasks.impl;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ch.dorlevan.nxdroid.core.RunningApp;
import ch.dorlevan.nxdroid.core.model.TaskStatus;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;
import stub.server.JobSpecs;
import stub.server.MeasurementServer;

/**
 * The UDP job, run through the UDP client library's stand-in (built into target/native) against
 * the measurement server stand-in's echo peer.
 */
@RunWith(RobolectricTestRunner.class)
public class UdpJobTaskTest {
	private RunningApp running;

	@After
	public void tearDown() {
		if (running != null) {
			running.stop();
		}
	}

	@Test
	public void udpJobExchangesItsPacketsWithTheEchoPeer() throws Exception {
		MeasurementServer server = new MeasurementServer(0, 0).start();
		server.addJob(44, JobSpecs.spec(44, "udp", 60, null, JobSpecs.udp(server.udpHost(), server.udpPort(), 20, 100, 10, 1000)));
		running = RunningApp.start(server);
		RunningApp.JobRun job = running.runJob(44);

		assertEquals(20, server.udpPeer().received());
		ContentValues udp = running.awaitJobRows("LogUdp", 1).get(0);
		assertEquals(TaskStatus.Ok, TaskStatus.fromInteger(udp.getAsInteger("status")));
		assertEquals(Integer.valueOf(20), udp.getAsInteger("packets_sent"));
		assertEquals(Integer.valueOf(20), udp.getAsInteger("packets_received"));
		assertEquals(Integer.valueOf(server.udpPort()), udp.getAsInteger("port"));
		List<TaskReport> reports = job.awaitReports(1);
		assertEquals(1, reports.size());
		assertEquals(Types.TaskType.Udp, reports.get(0).getType());
		assertEquals(Integer.valueOf(0), reports.get(0).getFailedRepetitions());
	}
}
