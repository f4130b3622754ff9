package ch.dorlevan.nxdroid.core.service.collectors;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.event.GeneralEventType;
import ch.dorlevan.nxdroid.core.persistence.entities.SecondsDeviceStats;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogEvents;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogSystem;
import stub.server.Packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The figures of each second (battery, power, CPU, RAM) as the service records them: in the
 * system.csv of the passive session's report, and in the device stats that My device shows. CPU load
 * and RAM use come from system files that the code names only through hidden StringTable entries,
 * so here they stay empty.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemKpisTaskTest {

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void reportAndDeviceStatsCarryTheBatteryLevels() throws Exception {
		// the battery as the phone holds it when the service starts: 57 of 100, on battery
		run.app.sendStickyBroadcast(battery(57, 100, 0));
		final NxCore core = run.start().core;
		// the periodic send is an hour away: only the session that the test closes is sent
		SettingsStore.setNextSendTimeMillis(System.currentTimeMillis() + 3600 * 1000L);
		final Session session = run.waitFor("a passive session logging for 2 s", () -> {
			synchronized (core.persistenceStore) {
				for (Session s : core.persistenceStore.sessions.findAll()) {
					if (s.getStatus() == Session.Status.Logging && !s.getInvalidated()
							&& s.getLastTimeFlushed() != null && s.getLastTimeFlushed() >= 2) {
						return s;
					}
				}
			}
			return null;
		});
		SecondsDeviceStats second = run.waitFor("a device stats second at 57 %", () -> second(core, 57));
		assertNull(second.getCpu());

		// the charger is plugged in (USB) and the battery reads 45 of 50
		run.app.sendStickyBroadcast(battery(45, 50, 2));
		second = run.waitFor("a device stats second at 90 %", () -> second(core, 90));
		assertNull(second.getCpu());
		run.waitFor("a second at 90 % on power in the session's log", () -> {
			synchronized (core.coreTasks.recorder) {
				for (LogSystem s : core.coreTasks.store.system.findAll()) {
					if (session.getSessionId().equals(s.getSessionId()) && Integer.valueOf(90).equals(s.getBatteryLevel())
							&& Integer.valueOf(1).equals(s.getAcPower())) {
						return true;
					}
				}
			}
			return false;
		});

		// the diagnostics screen's "expire session": the session closes, is written out and sent
		core.persistence.sessionManager.setForceExpire(true);
		Packet packet = run.waitFor("the closed session's report",
				() -> run.server.packets().isEmpty() ? null : run.server.packets().get(0));
		List<String[]> rows = csv(packet, "system.csv");
		List<String> header = Arrays.asList(rows.remove(0));
		List<String> levels = new ArrayList<String>();
		for (String[] row : rows) {
			// battery level / AC power of the seconds, one entry a change; gap rows hold none
			String level = row[header.indexOf("battery_level")] + "/" + row[header.indexOf("ac_power")];
			if (!level.startsWith("/") && (levels.isEmpty() || !level.equals(levels.get(levels.size() - 1)))) {
				levels.add(level);
			}
			assertEquals("", row[header.indexOf("cpu_load")]);
			assertEquals("", row[header.indexOf("ram_usage")]);
		}
		assertEquals("session " + session.getSessionId(), Arrays.asList("57/0", "90/1"), levels);
	}

	@Test
	public void memoryLowEventCarriesTheFreeRam() throws Exception {
		final NxCore core = run.start().core;
		run.awaitLiveSession();
		// the system has 300 MB free and tells the app that memory is critically low
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 300 * 1024 * 1024L;
		shadowOf((ActivityManager) run.app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		run.app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
		String params = run.waitFor("the MemoryLow event in the session's log", () -> {
			synchronized (core.coreTasks.recorder) {
				for (LogEvents e : core.coreTasks.store.events.findAll()) {
					if (GeneralEventType.MemoryLow.toString().equals(e.getName())) {
						return e.getParams();
					}
				}
			}
			return null;
		});
		// free RAM in kB, like the device's total RAM
		assertTrue(params, params.contains("FREE_RAM=307200"));
	}

	private static Intent battery(int level, int scale, int plugged) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale)
				.putExtra("plugged", plugged);
	}

	/** A second of the device stats with that battery level, or null. */
	private static SecondsDeviceStats second(NxCore core, int batteryLevel) {
		for (SecondsDeviceStats s : core.coreTasks.deviceStatsDaos.secondsDeviceStats.findAll()) {
			if (s.getBatteryLevel() != null && s.getBatteryLevel() == batteryLevel) {
				return s;
			}
		}
		return null;
	}

	/** The rows (header first) of a CSV entry of the packet's zip. */
	private static List<String[]> csv(Packet packet, String name) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(packet.zip.getContent()));
		for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
			if (entry.getName().equals(name)) {
				for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
					rows.add(line.split(",", -1));
				}
			}
		}
		return rows;
	}
}
