package ch.dorlevan.nxdroid.core.export;

import android.telephony.TelephonyManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.model.TriggerType;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.persistence.entities.SessionPart;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogCall;
import ch.dorlevan.nxdroid.lib.NxDroid;
import stub.server.Packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The parts of the running passive session go to the server: a part the user's report request
 * closes, and a part that expires, each in its own log packet that carries the records of that part
 * only.
 */
@RunWith(RobolectricTestRunner.class)
public class PassiveSessionExportTest {

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void finishedPartsAreHandedToTheServerWithTheirOwnRecords() throws Exception {
		int tx = 1000;
		ShadowTrafficStats.setTotalTxBytes(tx);
		ShadowTrafficStats.setTotalRxBytes(0);
		// the device clock follows the wall clock: a part ends on the second its last records have
		run.clockSpeed = 1;
		run.start();
		// the periodic send is an hour away: only the parts the user's requests close are sent
		SettingsStore.setNextSendTimeMillis(System.currentTimeMillis() + 3600 * 1000L);
		final Session session = run.awaitLiveSession();
		final NxCore core = run.core;

		// part 1: an incoming call nobody answers, and two seconds of 20000 bytes sent
		run.phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+59170000002");
		run.runFor(1000);
		run.phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		for (int i = 0; i < 2; i++) {
			tx += 20000;
			ShadowTrafficStats.setTotalTxBytes(tx);
			run.runFor(1000);
		}
		run.waitFor("the call record", () -> {
			for (LogCall c : core.coreTasks.store.call.findAll()) {
				if (session.getSessionId().equals(c.getSessionId())) {
					return c;
				}
			}
			return null;
		});

		// the user asks for the report (settings: send log): the part ends and goes to the server
		assertTrue(NxDroid.sharedInstance().sendPartialLogFile());
		run.waitFor("the first packet", () -> run.server.packets().size() >= 1);
		Packet first = run.server.packets().get(0);
		assertEquals("Manual", first.partTrigger.trim());
		assertTrue(first.isOfType("Passive"));
		SessionPart part1 = part(core, session, 1);
		assertEquals(Session.Status.Flushed, part1.getStatus());
		assertEquals(TriggerType.Manual, part1.getPartTrigger());
		assertEquals(part1.getEndSec() + 1, (int) part(core, session, 2).getStartSec());
		Map<String, Csv> zip = unzip(first);
		assertEquals("the part's call", 1, zip.get("calls.csv").rows.size());
		assertEquals("the part's traffic", 40000, zip.get("ip.csv").sum("total_traffic_up"));
		List<Integer> seconds = zip.get("ip.csv").ints("secs_elapsed");
		assertEquals("the part's last second", part1.getEndSec(), seconds.get(seconds.size() - 1));

		// the part's block of hours ends (forced, as the diagnostics screen does): the part waits
		// for the next send, and a new part starts
		run.runFor(1000);
		core.persistence.sessionManager.requestPartExpiry();
		SessionPart part2 = run.waitFor("the expired part",
				() -> part(core, session, 2).getStatus() == Session.Status.WaitingFlush ? part(core, session, 2) : null);
		assertEquals(TriggerType.Scheduled, part2.getPartTrigger());
		assertEquals(part2.getEndSec() + 1, (int) part(core, session, 3).getStartSec());

		// the next report request sends the expired part and the current one, without part 1's call;
		// it comes once the engine has logged a second after part 3's first (a part that would end on
		// the second it starts in is empty, and the engine invalidates the whole session for it)
		final int part3Start = part(core, session, 3).getStartSec();
		run.waitFor("a second of part 3", () -> {
			synchronized (core.persistenceStore) {
				Long logged = core.persistenceStore.sessions.findById(session).getLastTimeFlushed();
				return logged != null && logged > part3Start;
			}
		});
		assertTrue(NxDroid.sharedInstance().sendPartialLogFile());
		run.waitFor("two more packets", () -> run.server.packets().size() >= 3);
		List<Packet> packets = run.server.packets();
		assertEquals(3, packets.size());
		assertEquals("Scheduled", packets.get(1).partTrigger.trim());
		assertEquals("Manual", packets.get(2).partTrigger.trim());
		for (Packet later : packets.subList(1, 3)) {
			Map<String, Csv> laterZip = unzip(later);
			assertEquals(0, laterZip.get("calls.csv").rows.size());
			assertTrue(laterZip.get("ip.csv").ints("secs_elapsed").get(0) > part1.getEndSec());
		}
	}

	@Test
	public void aSessionThePartWriterInvalidatesIsReplacedByANewOne() throws Exception {
		run.start();
		Session session = run.awaitLiveSession();
		// an empty part: the part writer invalidates its own copy of the session, from its thread
		Session copy = (Session) run.core.persistenceStore.sessions.findById(session);
		run.core.persistence.sessionManager.invalidateSession(copy);
		// the recorder closes the session and logs into a new one
		assertTrue(run.awaitLiveSession().getSessionId() > session.getSessionId());
	}

	private static SessionPart part(NxCore core, Session session, int partId) {
		synchronized (core.persistenceStore) {
			for (SessionPart p : core.persistenceStore.sessionParts.findAll()) {
				if (session.getSessionId().equals(p.getSessionId()) && p.getPartId() == partId) {
					return p;
				}
			}
		}
		return null;
	}

	/** A CSV entry of a packet's zip: its header and its rows. */
	private static final class Csv {
		final List<String> header;
		final List<String[]> rows = new ArrayList<String[]>();

		Csv(String text) {
			String[] lines = text.split("\n");
			header = Arrays.asList(lines[0].split(",", -1));
			for (int i = 1; i < lines.length; i++) {
				rows.add(lines[i].split(",", -1));
			}
		}

		long sum(String column) {
			long sum = 0;
			for (String[] row : rows) {
				sum += Long.parseLong(row[header.indexOf(column)]);
			}
			return sum;
		}

		List<Integer> ints(String column) {
			List<Integer> values = new ArrayList<Integer>();
			for (String[] row : rows) {
				values.add(Integer.valueOf(row[header.indexOf(column)]));
			}
			return values;
		}
	}

	private static Map<String, Csv> unzip(Packet packet) throws Exception {
		Map<String, Csv> entries = new HashMap<String, Csv>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(packet.zip.getContent()));
		for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			if (entry.getName().endsWith(".csv")) {
				entries.put(entry.getName(), new Csv(new String(out.toByteArray(), StandardCharsets.UTF_8)));
			}
		}
		return entries;
	}
}
