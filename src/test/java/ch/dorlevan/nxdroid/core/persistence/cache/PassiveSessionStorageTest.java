package ch.dorlevan.nxdroid.core.persistence.cache;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.NxEdition;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.License2;
import ch.dorlevan.nxdroid.core.model.LocationTypes;
import ch.dorlevan.nxdroid.core.model.SessionEvent;
import ch.dorlevan.nxdroid.core.model.TriggerType;
import ch.dorlevan.nxdroid.core.persistence.LogDatabase;
import ch.dorlevan.nxdroid.core.persistence.LogDatabase2;
import ch.dorlevan.nxdroid.core.persistence.MainDatabase;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.LogPacket;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.persistence.entities.SessionPart;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogActivity;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogActivityPlus;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogDevice;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogEvents;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogIpPcap;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogL3Pcap;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogLocation;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogRadio;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogRadioExtended;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogSession;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogSystem;
import ch.dorlevan.nxdroid.core.state.PcapActiveState;
import ch.dorlevan.nxdroid.core.util.SessionFiles;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.persistence.sqlite.BaseCacheDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A passive session of the running engine, with its parts and the log entities of its seconds,
 * goes through the session manager into the main database and the session's log database, and
 * reads back from the files as the exporter and a restarted app open them; the Plus edition's log
 * database holds its own log entities as well, and its job store writes its cached ones on a flush.
 */
@RunWith(RobolectricTestRunner.class)
public class PassiveSessionStorageTest {

	@Rule
	public final EngineRun engine = new EngineRun();
	private NxCore core;
	private SessionManager sessions;
	private Client client;

	@Before
	public void startEngine() throws Exception {
		// background monitoring off (the settings' switch): the sessions here are the test's own
		Settings.setBackgroundMonitoring(false, engine.app);
		engine.start();
		core = engine.core;
		sessions = core.persistence.sessionManager;
		client = engine.awaitRegistered();
	}

	/** Opens a passive session the way the passive recorder does and returns it. */
	private Session openPassiveSession() {
		int dbId = core.persistence.clientRegistry.nextDbId(client);
		Session session = sessions.startSession(dbId, License2.QoE, JobTrigger.Passive, false);
		core.coreTasks.store.openLatest(SessionFiles.qoeDbName(client.getInstallId(), dbId));
		core.persistence.logSessionStore.recordSessionEvent(core.coreTasks.store, session, SessionEvent.SessionStart, 0);
		core.persistence.logSessionStore.recordSessionEvent(core.coreTasks.store, session, SessionEvent.PartStart, 0);
		return session;
	}

	private static List<SessionPart> partsOf(MainDatabase db, Session session) {
		List<SessionPart> parts = new ArrayList<SessionPart>();
		for (SessionPart part : db.sessionParts.findAll()) {
			if (part.getSessionId().equals(session.getSessionId())) {
				parts.add(part);
			}
		}
		Collections.sort(parts, new Comparator<SessionPart>() {
			@Override
			public int compare(SessionPart a, SessionPart b) {
				return a.getPartId() - b.getPartId();
			}
		});
		return parts;
	}

	@Test
	public void passiveSessionWithPartsAndLogEntitiesIsStoredAndReadBack() throws Exception {
		int sessionId = client.getNextSessionId();
		Session session = openPassiveSession();
		LogDatabase2 store = core.coreTasks.store;
		int secs = 10;

		LogActivity activity = store.activity.createEntity();
		activity.setSessionId(sessionId);
		activity.setSecsElapsed(secs);
		activity.setInstallId(client.getInstallId());
		activity.setLicense(License2.QoE);
		activity.setSessionTrigger(JobTrigger.Passive);
		activity.setUserActivity(true);
		activity.setActivityIpDown(true);
		activity.setActivityIpUp(false);
		store.activity.cache(activity);

		LogSystem system = store.system.createEntity();
		system.setSessionId(sessionId);
		system.setSecsElapsed(secs);
		system.setCpuLoad(42);
		system.setForegroundProcess("com.example.browser");
		store.system.cache(system);

		LogRadio radio = store.radio.createEntity();
		radio.setSessionId(sessionId);
		radio.setSecsElapsed(secs);
		radio.setRscp(-95);
		radio.setHsDschTraffic(5000000000L);
		store.radio.cache(radio);

		LogLocation location = store.location.createEntity();
		location.setSessionId(sessionId);
		location.setSecsElapsed(secs);
		location.setLatitude(-16.5);
		location.setLongitude(-68.15);
		location.setProvider(LocationTypes.LocationProvider.gps);
		store.location.cache(location);

		LogDevice device = store.device.createEntity();
		device.setSessionId(sessionId);
		device.setManufacturer("Maker");
		device.setRooted(false);
		device.setTotalRam(3000000000L);
		store.device.cache(device);

		// two events received in the same millisecond: the second one's key moves on by 1 ms
		long received = System.currentTimeMillis();
		for (String name : new String[] { "RADIO POWER OFF", "RADIO POWER ON" }) {
			LogEvents event = store.events.createEntity();
			event.setId(store.events, sessionId, 12000L, received, null);
			event.setName(name);
			store.events.cache(event);
			store.events.discard(event);
		}

		// the part closes at 3600 s; the engine then writes its cached log tables
		sessions.rollOverPart(session, 3600);
		core.coreTasks.flush();

		// the main database, opened again as after a restart
		MainDatabase main = new MainDatabase();
		main.open();
		try {
			Session stored = main.sessions.findById(session);
			assertEquals(JobTrigger.Passive, stored.getSessionTrigger());
			assertEquals(License2.QoE, stored.getLicense());
			assertEquals(Session.Status.Logging, stored.getStatus());
			assertEquals(Boolean.FALSE, stored.getInvalidated());
			assertEquals(Integer.valueOf(2), stored.getPartCount());
			assertEquals(NxCore.getVersionString(), stored.getNxDroidVersion());
			assertEquals(0, Long.parseLong(stored.getDailyTimestamp()) % 1000);
			assertEquals(Integer.valueOf(sessionId + 1), main.clients.findById(client.getUserId()).getNextSessionId());

			List<SessionPart> parts = partsOf(main, session);
			assertEquals(2, parts.size());
			assertEquals(Integer.valueOf(0), parts.get(0).getStartSec());
			assertEquals(Integer.valueOf(3600), parts.get(0).getEndSec());
			assertEquals(Session.Status.WaitingFlush, parts.get(0).getStatus());
			assertEquals(TriggerType.Unknown, parts.get(0).getPartTrigger());
			assertEquals(Integer.valueOf(3601), parts.get(1).getStartSec());
			assertEquals(Session.Status.Logging, parts.get(1).getStatus());
			List<SessionPart> logging = sessions.findLoggingParts(session);
			assertEquals(1, logging.size());
			assertEquals(Integer.valueOf(2), logging.get(0).getPartId());
		} finally {
			main.close();
		}

		// the session's log database, opened as the exporter opens it
		LogDatabase2 log = new LogDatabase2(NxCore.mode);
		log.openLatest(SessionFiles.sessionFileName(session));
		try {
			LogSession start = LogSessionStore.findFirstSession(log, sessionId, SessionEvent.SessionStart);
			assertEquals(session.getDailyTimestamp(), start.getTimestamp());
			assertEquals(Integer.valueOf(3600), LogSessionStore.findLastSession(log, sessionId, SessionEvent.PartEnd).getSecsElapsed());
			assertEquals(Integer.valueOf(3601), LogSessionStore.findLastSession(log, sessionId, SessionEvent.PartStart).getSecsElapsed());

			LogActivity activityBack = log.activity.findAll().get(0);
			assertEquals(Integer.valueOf(secs), activityBack.getSecsElapsed());
			assertEquals(License2.QoE, activityBack.getLicense());
			assertEquals(JobTrigger.Passive, activityBack.getSessionTrigger());
			assertEquals(Boolean.TRUE, activityBack.getUserActivity());
			assertEquals(Boolean.FALSE, activityBack.getActivityIpUp());
			assertEquals("com.example.browser", log.system.findAll().get(0).getForegroundProcess());
			assertEquals(Integer.valueOf(42), log.system.findAll().get(0).getCpuLoad());
			assertEquals(Long.valueOf(5000000000L), log.radio.findAll().get(0).getHsDschTraffic());
			assertEquals(Integer.valueOf(-95), log.radio.findAll().get(0).getRscp());
			LogLocation locationBack = log.location.findAll().get(0);
			assertEquals(-16.5, locationBack.getLatitude(), 0.0);
			assertEquals(LocationTypes.LocationProvider.gps, locationBack.getProvider());
			LogDevice deviceBack = log.device.findAll().get(0);
			assertEquals(Boolean.FALSE, deviceBack.getRooted());
			assertEquals(Long.valueOf(3000000000L), deviceBack.getTotalRam());

			List<LogEvents> events = log.events.findAll();
			assertEquals(2, events.size());
			long first = events.get(0).getReceivedMillis();
			long second = events.get(1).getReceivedMillis();
			assertEquals(1, Math.abs(first - second));
			assertEquals(received, Math.min(first, second));
		} finally {
			log.close();
		}
	}

	@Test
	public void closedPassiveSessionWaitsForItsPacketAndIsFlushedWithIt() throws Exception {
		Session session = openPassiveSession();
		sessions.rollOverPart(session, 600);

		// a passive session always waits for its packet; under Wi-Fi it is the one to log
		sessions.updateStatus(session);
		assertEquals(Session.Status.WaitingFlush, core.persistenceStore.sessions.findById(session).getStatus());
		Session toLog = sessions.findSessionToLog(client, true);
		assertEquals(session.getSessionId(), toLog.getSessionId());
		// only the job sessions wait for the job flusher
		assertNull(sessions.findWaitingSession(client));

		List<SessionPart> parts = sessions.findFlushedParts(toLog);
		assertEquals(2, parts.size());
		int packetId = client.getNextPacketId() + 4;
		LogPacket packet = sessions.createPacket(toLog, packetId, "/zips/p.zip", 1000L, 2000L);
		sessions.flushSession(core.persistence.clientRegistry.getCurrentClient(), toLog, parts, Collections.singletonList(packet));

		assertEquals(Session.Status.Flushed, core.persistenceStore.sessions.findById(session).getStatus());
		assertEquals(0, sessions.findFlushedParts(toLog).size());
		assertEquals(Integer.valueOf(packetId + 1), core.persistence.clientRegistry.getCurrentClient().getNextPacketId());
		LogPacket storedPacket = core.persistenceStore.logPackets.findById(packet);
		assertEquals(LogPacket.PacketStatus.ONE, storedPacket.getStatus());
		assertEquals(JobTrigger.Passive, storedPacket.getSessionTrigger());
		assertEquals("1000", storedPacket.getBeginTimestamp());
		// nothing is left for the flusher
		assertNull(sessions.findSessionToLog(client, true));
	}

	@Test
	public void partRolledOverOnASessionThatLostCountIsInvalidated() throws Exception {
		Session session = openPassiveSession();
		// the stored count no longer matches the last part (as after a crash between the two writes)
		session.setPartCount(3);
		core.persistenceStore.sessions.cache(session);

		sessions.rollOverPart(session, 120);

		Session stored = core.persistenceStore.sessions.findById(session);
		assertEquals(Boolean.TRUE, stored.getInvalidated());
		assertEquals(1, partsOf(core.persistenceStore, session).size());
		assertNull(sessions.findLoggingParts(session).get(0).getEndSec());
		// an invalidated session is not logged
		sessions.updateStatus(stored);
		assertNull(sessions.findSessionToLog(client, true));
	}

	@Test
	public void plusEditionLogDatabaseStoresItsOwnLogEntities() throws Exception {
		LogDatabase2 plus = new LogDatabase2(NxEdition.NxDroidPlus);
		plus.openLatest("qoe_plus.sqlite");
		LogIpPcap pcap = plus.ipPcap.createEntity();
		pcap.setSessionId(1);
		pcap.setSecsElapsed(7L);
		pcap.setOffset(4096L);
		plus.ipPcap.cache(pcap);
		LogRadioExtended radio = plus.radioExtended.createEntity();
		radio.setSessionId(1);
		radio.setSecsElapsed(7);
		radio.setLteRsrp(-101);
		radio.setLtePdschTraffic(6000000000L);
		plus.radioExtended.cache(radio);
		// as the Plus edition's engine writes its caches
		((BaseCacheDao) plus.ipPcap).flush();
		((BaseCacheDao) plus.radioExtended).flush();
		plus.close();

		LogDatabase2 back = new LogDatabase2(NxEdition.NxDroidPlus);
		back.openLatest("qoe_plus.sqlite");
		try {
			LogIpPcap pcapBack = back.ipPcap.findAll().get(0);
			assertEquals(Long.valueOf(7L), pcapBack.getSecsElapsed());
			assertEquals(Long.valueOf(4096L), pcapBack.getOffset());
			LogRadioExtended radioBack = back.radioExtended.findAll().get(0);
			assertEquals(Integer.valueOf(-101), radioBack.getLteRsrp());
			assertEquals(Long.valueOf(6000000000L), radioBack.getLtePdschTraffic());
			for (String table : new String[] { "LogActivityPlus", "LogL3Info", "LogL3Pcap", "LogRwinZero", "LogTcpReport" }) {
				assertTrue(table, back.tableExists(table));
			}
		} finally {
			back.close();
		}
	}

	@Test
	public void plusEditionJobStoreFlushWritesItsCachedActivityAndPacketCaptureRecords() throws Exception {
		PcapActiveState active = new PcapActiveState();
		active.store = new LogDatabase();
		active.store.openDatabase("job_plus.sqlite");
		LogIpPcap ip = active.store.ipPcapTable.createEntity();
		ip.setSessionId(1);
		ip.setSecsElapsed(7L);
		ip.setOffset(4096L);
		active.store.ipPcapTable.cache(ip);
		LogL3Pcap l3 = active.store.l3PcapTable.createEntity();
		l3.setSessionId(1);
		l3.setSecsElapsed(7L);
		l3.setOffset(512L);
		active.store.l3PcapTable.cache(l3);
		LogActivityPlus activity = active.store.activityPlusTable.createEntity();
		activity.setSessionId(1);
		activity.setSecsElapsed(7);
		activity.setUserActivity(true);
		active.store.activityPlusTable.cache(activity);
		// as the job log agent writes the caches when its session closes
		active.flush();
		active.store.close();

		LogDatabase back = new LogDatabase();
		back.openDatabase("job_plus.sqlite");
		try {
			assertEquals(Long.valueOf(4096L), back.ipPcapTable.findAll().get(0).getOffset());
			assertEquals(Long.valueOf(512L), back.l3PcapTable.findAll().get(0).getOffset());
			assertEquals(Integer.valueOf(7), back.activityPlusTable.findAll().get(0).getSecsElapsed());
		} finally {
			back.close();
		}
	}
}
