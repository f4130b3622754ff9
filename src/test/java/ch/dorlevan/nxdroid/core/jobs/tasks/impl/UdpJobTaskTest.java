package ch.dorlevan.nxdroid.core.jobs.tasks.impl;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.core.model.TaskStatus;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;
import stub.server.JobSpecs;

/**
 * The UDP job, run through the UDP client library's stand-in (built into target/native) against
 * the measurement server stand-in's echo peer.
 */
@RunWith(RobolectricTestRunner.class)
public class UdpJobTaskTest {
	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void udpJobExchangesItsPacketsWithTheEchoPeer() throws Exception {
		run.server.addJob(44, JobSpecs.spec(44, "udp", 60, null,
				JobSpecs.udp(run.server.udpHost(), run.server.udpPort(), 20, 100, 10, 1000)));
		final List<TaskReport> reports = run.start().runJob(44);

		assertEquals(20, run.server.udpPeer().received());
		ContentValues udp = run.jobRows("LogUdp", 1).get(0);
		assertEquals(TaskStatus.Ok, TaskStatus.fromInteger(udp.getAsInteger("status")));
		assertEquals(Integer.valueOf(20), udp.getAsInteger("packets_sent"));
		assertEquals(Integer.valueOf(20), udp.getAsInteger("packets_received"));
		assertEquals(Integer.valueOf(run.server.udpPort()), udp.getAsInteger("port"));
		run.waitFor("1 task report", () -> reports.size() >= 1);
		assertEquals(1, reports.size());
		assertEquals(Types.TaskType.Udp, reports.get(0).getType());
		assertEquals(Integer.valueOf(0), reports.get(0).getFailedRepetitions());
	}
}
