/*
 * Turns recorded logging sessions into zipped packets ready for sending, and keeps track of when
 * the next send is due. flushSession opens a session's log database and checks that the session
 * has a start. When the end is missing, it writes closing events. It then asks the subclass,
 * through writePart, to fill one zip per flushed part, and hands the resulting packets to the
 * session manager. Failures are caught and counted on the session. scheduleNextSend, resetNextSend
 * and isSendDue all read or write the same next-send time in SettingsStore, and a successful flush
 * with parts clears that time to 0.
 */
package ch.dorlevan.nxdroid.core.export;

import android.os.SystemClock;

import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.NxEdition;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.event.EventReport2;
import ch.dorlevan.nxdroid.core.event.GeneralEvent;
import ch.dorlevan.nxdroid.core.event.GeneralEventType;
import ch.dorlevan.nxdroid.core.event.OperatorEventData;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.SessionEvent;
import ch.dorlevan.nxdroid.core.model.TriggerType;
import ch.dorlevan.nxdroid.core.persistence.LogDatabase2;
import ch.dorlevan.nxdroid.core.persistence.cache.LogSessionStore;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.LogPacket;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.persistence.entities.SessionPart;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogEvents;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogIp;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogSession;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogSystem;
import ch.dorlevan.persistence.Criterion;
import ch.dorlevan.persistence.Query;
import ch.dorlevan.persistence.ReflectiveDefinition;
import ch.dorlevan.persistence.Repository;
import ch.dorlevan.persistence.sqlite.BaseCacheDao;
import ch.dorlevan.persistence.sqlite.Database;
import ch.dorlevan.persistence.sqlite.SqliteTable;
import ch.dorlevan.util.DateFormats;
import ch.dorlevan.util.Dates;
import ch.dorlevan.util.Strings;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipOutputStream;

/**
 * Subclasses supply the per-part writer and the prepare and finish hooks. The shared flushing and
 * send-scheduling logic here uses the inherited core object and the zip helpers zipFile and
 * openZipStream.
 */
public abstract class AbstractSessionFlusher extends LogExporter {
	/**
	 * Reused by every scheduleNextSend call. Each call overwrites its time zone and time, so no
	 * value carries over from one call to the next.
	 */
	protected GregorianCalendar calendar = new GregorianCalendar();

    public abstract void prepareFlush();
    public abstract void finishFlush();
    /**
     * Called once per part with a freshly opened zip stream. The caller finishes and closes the
     * stream. If this throws, the half-written zip file is deleted and the exception ends the
     * flush in the failure counting of flushSession.
     */
    public abstract void writePart(Database db, ZipOutputStream zos, PartInfo part) throws IOException;

    /**
     * Makes the next send due now by storing the current time, then logs it in a US-formatted
     * pattern with a zone offset.
     */
    public final void resetNextSend() {
		long t = System.currentTimeMillis();
		SettingsStore.setNextSendTimeMillis(t);
		SimpleDateFormat formatUtc = DateFormats.createFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US) ;
		core.appContext.logger.log(Strings.format("Random send: Next send set to now: %s", formatUtc.format(t)));		
	}

    /**
     * Picks a random moment inside the next block of hoursPerPassivePart hours, measured in the
     * client's server time zone, stores it as the next send time and returns it. Example with
     * hoursPerPassivePart = 4 and a current hour of 13: 13 % 4 = 1, so 3 hours are added to reach
     * 16:00:00.000. Then a random 0 to 14399 seconds is added, giving a time between 16:00:00 and
     * 19:59:59.
     */
    protected final long scheduleNextSend(Client client) {
		// Stays 0 when the block length is not positive, so the send lands exactly on the block
		// boundary.
		int seconds = 0;
		if (NxConfig.hoursPerPassivePart > 0){
			Random rnd = new Random(System.currentTimeMillis());
			seconds = rnd.nextInt(3600 * NxConfig.hoursPerPassivePart);
		}

		// Move to the start of the next block of hoursPerPassivePart hours, then add the random offset
		calendar.setTimeZone(Dates.timeZoneOf(client.getServerTimezoneOffset()));
		calendar.setTimeInMillis(System.currentTimeMillis());
		int hsh = calendar.get(Calendar.HOUR_OF_DAY);
		// Adding hours to the current time, rather than setting the hour field, lets the calendar
		// roll over into the next day. At 22:xx with 4-hour blocks, 22 % 4 = 2 adds 2 hours and
		// reaches 00:00 of the next day. An hour already on a boundary still moves a full block
		// forward, so 12:xx becomes 16:00.
		calendar.add(Calendar.HOUR_OF_DAY, NxConfig.hoursPerPassivePart - (hsh % NxConfig.hoursPerPassivePart));
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.SECOND, seconds);
		
		long t = calendar.getTimeInMillis();
		SettingsStore.setNextSendTimeMillis(t);

		SimpleDateFormat formatUtc = DateFormats.createFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US) ;
		core.appContext.logger.log(Strings.format("Random send: Next send at: %s", formatUtc.format(t)));
		
		return t;
	}

    /**
     * True when no send time is stored (0, as after a successful flush) or when the stored time
     * lies more than twice hoursPerPassivePart hours ahead of now. With 4-hour blocks that means
     * more than 8 hours ahead. A time in the past, or one within that window, gives false.
     */
    protected static boolean isSendDue() {
        long t = SettingsStore.getNextSendTimeMillis();
        return t == 0 ||
                System.currentTimeMillis() + 3600 * NxConfig.hoursPerPassivePart * 1000 * 2L < t;
    }

    // Elapsed seconds (rounded up) of a logged event of the given type, or null when there is none
    private static Long findEventElapsedSecs(Database db, int sessionId, GeneralEventType type) {
        // Fetches a single row: the first of a descending query over this session's events with
        // the given name, keeping only rows whose millisecond count fits in an int.
        Repository<LogEvents> dao = new SqliteTable<LogEvents>(db, new ReflectiveDefinition<LogEvents>(LogEvents.class));
        final Query q = new Query();
        Criterion c = dao.newCriteria();
        q.addAndCondition(c.equalTo(LogEvents.SESSION_ID, sessionId));
        q.addAndCondition(c.equalTo(LogEvents.NAME, type.toString()));
        q.addAndCondition(c.lessOrEqual(LogEvents.MILISECS_ELAPSED, Integer.MAX_VALUE));
        q.ascending = false;
        q.setLimit(1);
        List<LogEvents> evs = dao.find(q);
        Long adjustedSecs;
        if (evs.size() > 0) {
            Long last = evs.get(0).getMilisecsElapsed();
            if (last != null) {
                // Rounds up to whole seconds, so 1500 ms becomes 2 and 2000 ms stays 2. A row with
                // no elapsed value yields null, the same as no row at all.
                adjustedSecs = (long)Math.ceil(last.longValue() / 1000.0);
            }
            else {
                adjustedSecs = last;
            }
        }
        else {
            adjustedSecs = null;
        }
        return adjustedSecs;
    }

    /**
     * Flushes one session of a client. Only a Registered client gets packets. For a Blacklisted
     * client, the session is marked flushed and its packets from the expected packet id onward are
     * marked for deletion. Any other client status leaves the session untouched. Any exception is
     * absorbed by the catch block, which counts the failure on the session.
     */
    protected final void flushSession(Client client, Session session) {

        Database dbSession = null;
        try {
            if (client.getStatus() == Client.Status.Registered) {
                dbSession = openDatabase(session);
                int sessionId = session.getSessionId();

                LogSession sStart;
                LogSession sEnd;

                // Passive, Feedback and Sms sessions get an OS snapshot written into the session
                // database before anything is read from it below.
                if (session.getSessionTrigger() == JobTrigger.Passive ||
                    session.getSessionTrigger() == JobTrigger.Feedback ||
                    session.getSessionTrigger() == JobTrigger.Sms) {

                    core.coreTasks.recorder.saveOsSnapshot((LogDatabase2)dbSession, session);
                }


                // The SessionStart row supplies both the start second and the timestamp that all
                // packet times are based on.
                sStart = LogSessionStore.findFirstSession(dbSession, sessionId, SessionEvent.SessionStart);
                long offset;
                if (sStart != null && sStart.getTimestamp() != null) {
                    offset = Long.parseLong(sStart.getTimestamp());
                }
                else {
                    // The session is invalidated first; the throw then lands in the catch below,
                    // which also records a failed try on the session.
                    core.persistence.sessionManager.invalidateSession(session);
                    throw new IllegalStateException("Aborting: SessionStart not logged");
                }

                sEnd = LogSessionStore.findFirstSession(dbSession, sessionId, SessionEvent.SessionEnd);
                // No SessionEnd was logged. An end second is derived from the latest data in the
                // session, and closing events are written at that second.
                if (sEnd == null) {
                    //Inject a SessionEnd event
                    long sElapsed = sStart.getSecsElapsed();
                    // Long.MIN_VALUE keeps a session that was never flushed from affecting the
                    // maximum taken below.
                    long lastTimeFlushed = session.getLastTimeFlushed() == null ? Long.MIN_VALUE : session.getLastTimeFlushed();
                    long lastIpTime = 0;
                    int psessionId = session.getSessionId();
                    Repository<LogIp> dap = new SqliteTable<LogIp>(dbSession, new ReflectiveDefinition<LogIp>(LogIp.class));
                    final Query qp = new Query();
                    Criterion cp = dap.newCriteria();
                    cp.equalTo(LogIp.SESSION_ID, psessionId);
                    qp.addAndCondition(cp.equalTo(LogIp.SESSION_ID, psessionId));
                    qp.ascending = false;
                    qp.setLimit(1);
                    // Latest IP log row of the session. Its elapsed seconds are a candidate for
                    // the end time, or 0 when there is no row.
                    List<LogIp> ip = dap.find(qp);
                    if (ip.size() > 0) {
                        lastIpTime = ip.get(0).getSecsElapsed();
                    }

                    long lastSysTime = 0;
                    psessionId = session.getSessionId();
                    Repository<LogSystem> das = new SqliteTable<LogSystem>(dbSession, new ReflectiveDefinition<LogSystem>(LogSystem.class));
                    final Query qs = new Query();
                    Criterion cs = das.newCriteria();
                    cs.equalTo(LogSystem.SESSION_ID, psessionId);
                    qs.addAndCondition(cs.equalTo(LogSystem.SESSION_ID, psessionId));
                    qs.ascending = false;
                    qs.setLimit(1);
                    // Same lookup for system log rows.
                    List<LogSystem> system = das.find(qs);
                    if (system.size() > 0) {
                        lastSysTime = system.get(0).getSecsElapsed();
                    }

                    long lastEventTime = 0;
                    psessionId = session.getSessionId();
                    Repository<LogEvents> dae = new SqliteTable<LogEvents>(dbSession, new ReflectiveDefinition<LogEvents>(LogEvents.class));
                    final Query qe = new Query();
                    Criterion ce = dae.newCriteria();
                    ce.equalTo(LogEvents.SESSION_ID, psessionId);
                    qe.addAndCondition(ce.equalTo(LogEvents.SESSION_ID, psessionId));
                    qe.ascending = false;
                    qe.setLimit(1);
                    List<LogEvents> events = dae.find(qe);
                    if (events.size() > 0) {
                        // Event rows store milliseconds, so they are rounded up to seconds before
                        // being compared with the other tables; 61,200 ms becomes 62.
                        lastEventTime = (int)Math.ceil(events.get(0).getMilisecsElapsed() / 1000.0);
                    }

                    long lastActiveTime = 0;
                    psessionId = session.getSessionId();
                    Repository<LogSession> daa = new SqliteTable<LogSession>(dbSession, new ReflectiveDefinition<LogSession>(LogSession.class));
                    final Query qa = new Query();
                    Criterion ca = daa.newCriteria();
                    qa.addAndCondition(ca.equalTo(LogSession.SESSION_ID, psessionId));
                    // Latest session-log row whose elapsed seconds fit in an int.
                    qa.addAndCondition(ca.lessOrEqual(LogSession.SECS_ELAPSED, Integer.MAX_VALUE));
                    qa.ascending = false;
                    qa.setLimit(1);
                    List<LogSession> actives = daa.find(qa);
                    if (actives.size() > 0) {
                        lastActiveTime = actives.get(0).getSecsElapsed();
                    }
                    // One second past the last session-log row, so the injected end comes after
                    // everything already in that table. With no rows it is 1.
                    lastActiveTime += 1;

                    // The end second is the largest of: the start second, the last IP, system,
                    // event and session-log seconds, and the last flush value. Example: start 0,
                    // IP 840, system 900, events 905 (rounded up from 904,100 ms), session log 870
                    // + 1 = 871, never flushed: the end is 905.
                    sElapsed = Math.max(sElapsed, lastIpTime);
                    sElapsed = Math.max(sElapsed, lastSysTime);
                    sElapsed = Math.max(sElapsed, lastEventTime);
                    sElapsed = Math.max(sElapsed, lastActiveTime);
                    sElapsed = Math.max(sElapsed, lastTimeFlushed);

                    LogSession appOff = LogSessionStore.findLastSession(dbSession, sessionId, SessionEvent.AppOff);
                    LogSession appOn = LogSessionStore.findLastSession(dbSession, sessionId, SessionEvent.AppOn);
                    // AppOff is written only when the app was last switched on, that is, when an
                    // AppOn exists and either no AppOff exists or the last AppOff is earlier.
                    // Example: AppOff at 200 and AppOn at 350 writes an AppOff at the end second.
                    // AppOn at 200 and AppOff at 350 writes none.
                    if ((appOff == null && appOn != null) ||
                        (appOff != null && appOn != null &&
                                appOff.getSecsElapsed() != null && appOn.getSecsElapsed() != null &&
                                appOff.getSecsElapsed() < appOn.getSecsElapsed())) {
                        core.persistence.logSessionStore.recordSessionEvent(dbSession, session, SessionEvent.AppOff, sElapsed);
                    }
                    // These are written in this order, all at the same end second. The SessionEnd
                    // row that is returned becomes sEnd, which gives the end of the part range
                    // below.
                    core.persistence.logSessionStore.recordSessionEvent(dbSession, session, SessionEvent.Disconnecting, sElapsed);
                    core.persistence.logSessionStore.recordSessionEvent(dbSession, session, SessionEvent.Disconnected, sElapsed);
                    core.persistence.logSessionStore.recordSessionEvent(dbSession, session, SessionEvent.PartEnd, sElapsed);

                    sEnd = core.persistence.logSessionStore.recordSessionEvent(dbSession, session, SessionEvent.SessionEnd, sElapsed);
                    core.appContext.logger.log(Strings.format("End session injected, secsElapsed: " + sElapsed));

                    // Passive sessions also get a general event. It is an UpgradeVersion event
                    // when an update was detected. Otherwise it is a SessionEnd event, but only
                    // when the shutdown and kill history shows the app running at the end.
                    if (session.getSessionTrigger() == JobTrigger.Passive) {
                        if (session.getUpdateVersionDetected() != null && session.getUpdateVersionDetected()) {
                            // Sets the part trigger to ApplicationUpdate, then logs an
                            // UpgradeVersion event carrying the version stored on the session and
                            // the version now running.
                            core.persistence.sessionManager.setPartTrigger(session, TriggerType.ApplicationUpdate);

                            String oldVersion = session.getNxDroidVersion();
                            String newVersion = NxCore.getVersionString();
                            core.appContext.logger.log(Strings.format("NXDROID UPDATE DETECTED"));
                            GeneralEvent upgradeEvent = new GeneralEvent(SystemClock.elapsedRealtime(), GeneralEventType.UpgradeVersion, false);
                            EventReport2 upgradeReport = new OperatorEventData(upgradeEvent);
                            upgradeReport.addParam("OLD_VERSION", oldVersion);
                            upgradeReport.addParam("NEW_VERSION", newVersion);

                            LogEvents logEvent = ((LogDatabase2)dbSession).events.createEntity();
                            //Override session Id
                            long sElapsedMilis = core.coreTasks.recorder.toSessionTime(SystemClock.elapsedRealtime());
                            // The event is placed one second before the injected end, in
                            // milliseconds: an end second of 905 gives 904,000. The current
                            // session time from the recorder is passed as the second time value.
                            logEvent.setId(((LogDatabase2)dbSession).events, session.getSessionId(), (sElapsed - 1) * 1000, sElapsedMilis, upgradeReport);
                            logEvent.setName(upgradeEvent.toString());
                            logEvent.fillParameters(upgradeReport);
                            // Cache and flush failures are ignored, so failing to log this event
                            // never stops the session flush.
                            try {
                                ((LogDatabase2)dbSession).events.cache(logEvent);
                                ((BaseCacheDao)((LogDatabase2)dbSession).events).flush();
                            }
                            catch (Exception ex) {}
                        }
                        else {
                            // Seconds of the latest clean shutdown, hard shutdown and kill events,
                            // each null when that event was not logged.
                            Long lastSysShutdown = findEventElapsedSecs((LogDatabase2)dbSession, session.getSessionId(), GeneralEventType.SystemShutdown);
                            Long lastSysHardShutdown = findEventElapsedSecs((LogDatabase2)dbSession, session.getSessionId(), GeneralEventType.SystemShutdownHard);
                            Long lastKill = findEventElapsedSecs((LogDatabase2)dbSession, session.getSessionId(), GeneralEventType.ProcessKilled);
                            boolean missingSessionEnd = false;

                            // The eight branches amount to one rule. The SessionEnd event counts
                            // as missing when none of clean shutdown, hard shutdown or kill was
                            // logged. It also counts as missing when a last AppOn time exists and
                            // every one of those events that was logged is earlier than it.
                            // Example: a kill at 120 and AppOn at 300 gives true; a kill at 400
                            // gives false. With such events but no AppOn time, the result is
                            // false.
                            if (lastSysShutdown == null && lastSysHardShutdown == null && lastKill == null) {
                                missingSessionEnd = true; //No shutdown or kill events found in the session
                            }
                            else if (lastSysShutdown == null && lastSysHardShutdown == null && lastKill !=null) {
                                missingSessionEnd = appOn != null && appOn.getSecsElapsed() != null && lastKill < appOn.getSecsElapsed(); //Yes when a kill event found in the session, but not at the end.
                            }
                            else if (lastSysShutdown == null && lastSysHardShutdown != null && lastKill == null) {
                                missingSessionEnd = appOn != null && appOn.getSecsElapsed() != null && lastSysHardShutdown < appOn.getSecsElapsed(); //Yes when a system hard shutdown event found in the session, but not at the end
                            }
                            else if (lastSysShutdown == null && lastSysHardShutdown != null && lastKill != null) {
                                missingSessionEnd = appOn != null && appOn.getSecsElapsed() != null &&
                                                    lastSysHardShutdown < appOn.getSecsElapsed() &&
                                                    lastKill < appOn.getSecsElapsed(); //Yes when a kill and hard shut down events found in the session, but not at the end
                            }
                            else if (lastSysShutdown != null && lastSysHardShutdown == null && lastKill == null) {
                                missingSessionEnd = appOn != null && appOn.getSecsElapsed() != null && lastSysShutdown < appOn.getSecsElapsed(); //Yes when a clean system shut down event found in the session, but not at the end
                            }
                            else if (lastSysShutdown != null && lastSysHardShutdown == null && lastKill != null) {
                                missingSessionEnd = appOn != null && appOn.getSecsElapsed() != null &&
                                                    lastSysShutdown < appOn.getSecsElapsed() &&
                                                    lastKill < appOn.getSecsElapsed(); //Yes when a kill and system shut down events found in the session, but not at the end
                            }
                            else if (lastSysShutdown != null && lastSysHardShutdown != null && lastKill == null) {
                                missingSessionEnd = appOn != null && appOn.getSecsElapsed() != null &&
                                                    lastSysShutdown < appOn.getSecsElapsed() &&
                                                    lastSysHardShutdown < appOn.getSecsElapsed(); //Yes when a system shut down and hard shut down events found in the session, but not at the end
                            }
                            else if (lastSysShutdown != null && lastSysHardShutdown != null && lastKill != null) {
                                missingSessionEnd = appOn != null && appOn.getSecsElapsed() != null &&
                                                    lastSysShutdown < appOn.getSecsElapsed() &&
                                                    lastSysHardShutdown < appOn.getSecsElapsed() &&
                                                    lastKill < appOn.getSecsElapsed(); //Yes when a system shut down and hard shut down and kill events found in the session, but not at the end
                            }

                            if (missingSessionEnd) {
                                GeneralEvent sessionEnd = new GeneralEvent(SystemClock.elapsedRealtime(), GeneralEventType.SessionEnd, false);
                                OperatorEventData sessionEndReport = new OperatorEventData(sessionEnd);
                                LogEvents logEvent = ((LogDatabase2)dbSession).events.createEntity();
                                //Override session Id
                                long sElapsedMilis = core.coreTasks.recorder.toSessionTime(SystemClock.elapsedRealtime());
                                // Same placement as the upgrade event: one second before the
                                // injected end.
                                logEvent.setId(((LogDatabase2)dbSession).events, session.getSessionId(), (sElapsed - 1) * 1000, sElapsedMilis, sessionEndReport);
                                logEvent.setName(sessionEnd.toString());
                                logEvent.fillParameters(sessionEndReport);
                                try {
                                    ((LogDatabase2)dbSession).events.cache(logEvent);
                                    ((BaseCacheDao)((LogDatabase2)dbSession).events).flush();
                                }
                                catch (Exception ex) {}
                                core.appContext.logger.log("Injected event: " + "Session End" + " ");
                            }
                        }
                    }
                }
                // Seconds are narrowed to int. endSec also closes any part that is still open in
                // the loop below.
                int startSec = (int)sStart.getSecsElapsed();
                int endSec = (int)sEnd.getSecsElapsed();
                core.appContext.logger.log(Strings.format("SESSION FROM %d - %d secs", startSec, endSec));

                // Editions other than NxDroidPlus run the packet store's zip cleanup before any
                // new zips are written.
                if (NxCore.mode != NxEdition.NxDroidPlus) {
                    core.persistence.logPacketStore.cleanupZipFiles();
                }

                List<SessionPart> parts = core.persistence.sessionManager.findFlushedParts(session);

                if (parts.size() > 0) {
                    if (session.getSessionTrigger() == JobTrigger.Passive) {
                        core.appContext.logger.log("flushPassivePart");
                    } else if (session.getSessionTrigger() == JobTrigger.Sms) {
                        core.appContext.logger.log("flushSmsPart");
                    }

                    LinkedList<LogPacket> packets = new LinkedList<LogPacket>();

                    // Packet ids are consecutive, starting from the client's next id, one per part
                    // written. A next id of 17 with three parts gives 17, 18 and 19.
                    int packetId = client.getNextPacketId();
                    for (SessionPart part : parts) {
                        if (part.getEndSec() == null) {
                            //Close a part that is still open at the end of the session
                            part.setEndSec(endSec);
                            core.persistenceStore.sessionParts.cache(part);
                        }

                        // An empty or reversed part range invalidates the whole session and stops
                        // the loop. Later parts are not written, and the packets built so far are
                        // still handed to flushSession below.
                        if (part.getStartSec() >= part.getEndSec()) {
                            core.appContext.logger.log(Strings.format("Invalidate full session %d: part %d FROM %d - %d secs", part.getSessionId(), part.getPartId(), part.getStartSec(), part.getEndSec()));
                            core.persistence.sessionManager.invalidateSession(session);
                            break;
                        }
                        core.appContext.logger.log(Strings.format("PART %d FROM %d - %d secs", part.getPartId(), part.getStartSec(), part.getEndSec()));

                        File zipFile = zipFile(client, packetId);
                        ZipOutputStream zipStream = openZipStream(zipFile);

                        long startTime = System.nanoTime();
                        PartInfo pi = new PartInfo(part, packetId, offset);
                        // The written flag makes sure a zip left incomplete by writePart or finish
                        // is deleted, while the exception continues on to the outer catch.
                        boolean written = false;
                        try {
                            writePart(dbSession, zipStream, pi);
                            zipStream.finish();
                            written = true;
                        } finally {
                            zipStream.close();
                            if (!written) {
                                zipFile.delete();
                            }
                        }
                        long elapsedMs = (System.nanoTime() - startTime) / 1000000;
                        core.appContext.logger.log(Strings.format("PART generation: %d ms", elapsedMs));

                        // Packet times are the start offset plus the part seconds times 1000. With
                        // an offset of 5,000,000 and a part from 60 to 120 seconds, the packet
                        // spans 5,060,000 to 5,120,000. Multiplying by a long 1000 keeps large
                        // second counts from overflowing an int.
                        long startUtcTimestamp = offset + ((long)1000) * part.getStartSec();
                        long endUtcTimestamp = offset + ((long)1000) * part.getEndSec();

                        LogPacket packet = core.persistence.sessionManager.createPacket(session, packetId, zipFile.getAbsolutePath(), startUtcTimestamp, endUtcTimestamp);
                        packet.setPartTrigger(part.getPartTrigger());
                        packets.add(packet);

                        core.appContext.logger.log(Strings.format("Finished writing part to disk. Session: %d, part: %d", session.getSessionId(), part.getPartId()));
                        packetId++;
                    }
                    // All parts and packets are handed to the session manager at once. Only after
                    // that is the next send time cleared to 0, which isSendDue reports as due.
                    core.persistence.sessionManager.flushSession(client, session, parts, packets);
                    core.appContext.logger.log(Strings.format("Finished writing session to disk. Session: %d", session.getSessionId()));
                    SettingsStore.setNextSendTimeMillis(0L);
                }
                else if (session.getStatus() == Session.Status.Logging) {
                    List<SessionPart> loggingParts = core.persistence.sessionManager.findLoggingParts(session);
                    if (loggingParts.size() == 0) {
                        core.appContext.logger.log(String.format("NOTE: Session type %s (status %s) has not parts in logging status. Promote to flushed", session.getSessionTrigger().toString(), session.getStatus().toString()));
                        core.persistence.sessionManager.markFlushed(session);
                    }
                    else {
                        core.appContext.logger.log("Current logging session, still no parts to flush");
                    }
                }
                else {
                    core.appContext.logger.log(String.format("NOTE: Session type %s (status %s) is not Logging and it has not parts to flush. Promote to flushed", session.getSessionTrigger().toString(), session.getStatus().toString()));
                    core.persistence.sessionManager.markFlushed(session);
                }
            }
            else if (client.getStatus() == Client.Status.Blacklisted) {
                core.persistence.sessionManager.markFlushed(session);
                core.appContext.logger.log("Client blacklisted, packets not flushed");
                core.persistence.logPacketStore.markPacketsForDeletion(client, client.getExpectedPacketId());
            }
        } catch (Exception ex) {
            // This inner try keeps an error raised while recording the failure from escaping the
            // method.
            try {
                core.appContext.logger.log(ex);
                synchronized (core.persistenceStore) {
                    core.persistenceStore.sessions.cacheById(session, session);
                    int tries = session.getTries();
                    if (tries > 5) {
                        session.setStatus(Session.Status.Flushed);
                        core.appContext.errorLogger.log(Strings.format("Too many error in session. Session: %d will be ignored.", session.getSessionId()));
                    } else {
                        tries++;
                        session.setTries(tries);
                        core.appContext.errorLogger.log(Strings.format("Error flushing session. Session: %d. Tries: %d", session.getSessionId(), session.getTries()));
                    }
                    core.persistenceStore.sessions.cache(session);
                }
            }
            catch (Exception ex1) {

            }
        }
        finally {
            // dbSession stays null when the client is not Registered or opening failed, so there
            // is then nothing to close.
            if (dbSession != null) {
                dbSession.close();
            }
        }
    }
}
