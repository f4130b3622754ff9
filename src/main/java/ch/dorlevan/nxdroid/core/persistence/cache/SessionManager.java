/*
 * Manages the lifecycle of measurement sessions and their parts in the persistence store. A
 * session is created in Logging with one part and may be rolled into further parts as time
 * boundaries pass. It then moves to WaitingFlush and finally Flushed, or is marked invalidated and
 * deleted. Lookups pick the session to continue, to upload or to expire from store queries,
 * filtered by install id, status, invalidation flag and trigger. One shared GregorianCalendar, set
 * to the client's server time zone, drives the day and hour checks. Store writes run inside a lock
 * on core.persistenceStore, usually nested inside this object's own monitor.
 */
package ch.dorlevan.nxdroid.core.persistence.cache;

import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.model.DataTechnology;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.License2;
import ch.dorlevan.nxdroid.core.model.TriggerType;
import ch.dorlevan.nxdroid.core.model.SessionEvent;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.nxdroid.core.persistence.entities.LogPacket;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.persistence.entities.SessionPart;
import ch.dorlevan.persistence.Criterion;
import ch.dorlevan.persistence.Query;
import ch.dorlevan.persistence.sqlite.BaseCacheDao;
import ch.dorlevan.util.DateFormats;
import ch.dorlevan.util.Dates;
import ch.dorlevan.util.Strings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Day and part boundaries are judged in the time zone derived from the client's server offset, not
 * the device zone. Session and part state goes through core.persistenceStore, and client and
 * config lookups go through core.persistence.
 */
public final class SessionManager {

    private final boolean debugEnabled = false;
    /**
     * When set, isSessionCurrent reports every Passive session with a daily timestamp as not
     * current. It stays set until setForceExpire(false) is called.
     */
    private boolean forceExpire = false;
    /**
     * One-shot flag set by requestPartExpiry and cleared by expirePart the first time it acts on a
     * Passive session with a last part.
     */
    private boolean forcePartExpire = false;
    private final int retryLimit = 2;
    /**
     * Shared by isSessionCurrent, expirePart, nextDayStart and secondsUntilDayEnd, which move its
     * time and zone in place. Each of them is synchronized on this object, so one method's
     * setTimeInMillis cannot interleave with another's field reads.
     */
    private GregorianCalendar calendar = new GregorianCalendar();
    /**
     * Public and assigned once at construction from the NxCore singleton. Every store, cache,
     * logger and task reference in this class is reached through it.
     */
    public NxCore core = NxCore.getInstance();

    /**
     * Compares the wall clock in milliseconds with the value from SettingsStore.getNextSendTimeMillis().
     * Once it is reached, it stays true.
     */
    private static boolean isPastCutoff() {
        return System.currentTimeMillis() >= SettingsStore.getNextSendTimeMillis();
    }

    /**
     * Leaves the calendar's previous zone in place when client is null, so a later check may run
     * in the last zone applied, or in the default zone if none has been applied yet.
     */
    private synchronized void applyTimeZone(Client client){
        // The client may not be available yet
        if(client != null) {
            TimeZone tz = Dates.timeZoneOf(client.getServerTimezoneOffset());
            calendar.setTimeZone(tz);
        }
    }

    /**
     * Called before each calendar-based day or hour computation, so a change in the client's
     * server offset takes effect on the next check.
     */
    private synchronized void refreshTimeZone(){
        Client client = core.persistence.clientRegistry.getCurrentClient();
        applyTimeZone(client);
    }

    /**
     * Non-Sms sessions and Sms sessions without a daily timestamp always give false. For Sms
     * sessions the current client and its config must be available, since both are dereferenced
     * without a null check.
     */
    private synchronized boolean isSmsSessionExpired(Session session) {
        if (session.getSessionTrigger() == JobTrigger.Sms) {
            Client client = core.persistence.clientRegistry.getCurrentClient();
            Config config = core.persistence.configCache.getConfig(client.getInstallId());
            // The config duration is in seconds, so 600 becomes 600000 ms.
            int ttlMillis = config.getSmsSessionDuration() * 1000; // convert to milli seconds
            String timestamp = session.getDailyTimestamp();

            if (timestamp != null) {
                long smsSessionTimestampStartMillis = Long.parseLong(timestamp);
                // Math.abs treats a wall clock that has moved backwards past the start like
                // elapsed time. With a start at 1000000 and a TTL of 600000, the session expires
                // once the clock reads 1600000 or later, or 400000 or earlier.
                if (ttlMillis <= Math.abs(System.currentTimeMillis() - smsSessionTimestampStartMillis)) {
                    core.appContext.logger.log("Sms session expired. SessionID: " + session.getSessionId());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first part found for the session's install and session id with descending order
     * and a limit of one, or null when the session has no parts. rollOverPart and expirePart treat
     * null as a broken session and invalidate it.
     */
    private SessionPart findLastPart(Session session) {
        Query query = new Query();
        Criterion<SessionPart> criteria = core.persistenceStore.sessionParts.newCriteria();
        query.addAndCondition(criteria.equalTo(SessionPart.INSTALL_ID, session.getInstallId()));
        query.addAndCondition(criteria.equalTo(SessionPart.SESSION_ID, session.getSessionId()));
        query.ascending = false;
        query.setLimit(1);
        List<SessionPart> parts = core.persistenceStore.sessionParts.find(query);

        if (parts.size() > 0) {
            SessionPart entity = parts.get(0);
            // The caller receives the value returned by insert for the found row, not the row from
            // the query list itself.
            return core.persistenceStore.sessionParts.insert(entity);
        } else {
            return null;
        }
    }

    /**
     * Builds a packet entity for one zipped log chunk of the session, copying install, session,
     * license and trigger from it. The packet is not cached here; flushSession and flushParts
     * cache the packets they are given.
     */
    public final LogPacket createPacket(Session session, int packetId, String zipPath, long beginTimestampMsec, long endTimestampMsec) {

        LogPacket packet = core.persistenceStore.logPackets.createEntity();

        packet.setInstallId(session.getInstallId());
        // Every new packet starts in status ONE.
        packet.setStatus(LogPacket.PacketStatus.ONE);
        packet.setPacketId(packetId);
        packet.setSessionId(session.getSessionId());
        packet.setLicense(session.getLicense());
        packet.setSessionTrigger(session.getSessionTrigger());
        packet.setZipPath(zipPath);
        // Begin and end times are kept as decimal strings of epoch milliseconds, matching how
        // sessions store their daily timestamp.
        packet.setBeginTimestamp(String.valueOf(beginTimestampMsec));
        packet.setEndTimestamp(String.valueOf(endTimestampMsec));

        Config config = core.persistence.configCache.getConfig(session.getInstallId());
        // Takes the profile URL from the config of the session's install, whereas startSession
        // stores config.getUserProfile() on the session.
        packet.setUserProfile(config.getUserProfileUrl());

        return packet;
    }

    /**
     * Returns the first Passive, Logging, non-invalidated session of the current client that
     * isSessionCurrent accepts, or null if none qualifies. Every other matching session, whether
     * stale or a second current one, is passed to updateStatus. Its status becomes WaitingFlush or
     * Flushed, which takes it out of this query on later calls. Throws IllegalStateException
     * unless the client exists and is Registered.
     */
    public final synchronized Session claimPassiveSession() {

        // Taking this object's monitor and then the store lock matches the order used in
        // startSession and invalidateSessions. updateStatus takes the store lock again, which is
        // allowed because Java monitors are reentrant.
        synchronized (core.persistenceStore) {

            Session session = null;
            Session sessionClone = null;

            Client client = core.persistence.clientRegistry.getCurrentClient();

            if (client == null) {
                throw new IllegalStateException("Client not ready");
            }
            if (client.getStatus() != Client.Status.Registered) {
                throw new IllegalStateException("Client not ready");
            }

            // Used as a query by example: the install id, trigger, status and invalidated flag set
            // here are the values findReferences matches against.
            Session querySession = core.persistenceStore.sessions.createEntity();
            querySession.setInstallId(client.getInstallId());
            querySession.setSessionTrigger(JobTrigger.Passive);
            querySession.setStatus(Session.Status.Logging);
            querySession.setInvalidated(false);
            List<Session> sessions = core.persistenceStore.sessions.findReferences(querySession);

            // With sessions A (current), B (current) and C (stale) in that order, A is returned
            // while B and C go through updateStatus. isSessionCurrent may also invalidate A or set
            // its part trigger as a side effect.
            for (Session q : sessions) {
                if (session == null) {
                    if (isSessionCurrent(q, 0)) {
                        sessionClone = core.persistenceStore.sessions.insert(q);
                        session = sessionClone;
                    } else {
                        updateStatus(q);
                    }
                } else {
                    updateStatus(q);
                }
            }
            // Every row from findReferences is discarded after the scan, including the one whose
            // insert result is returned.
            for (Session q : sessions) {
                core.persistenceStore.sessions.discard(q);
            }

            // The operator white list is reloaded for the install on every call, even when no
            // session is returned.
            core.persistence.operatorWhiteListCache.loadOperatorWhiteList(client.getInstallId());

            return session;
        }
    }

    /**
     * Creates a Logging session with one part starting at second 0 for the current client and
     * returns it, or returns null when no client is available. The session id comes from the
     * client's nextSessionId counter, which is advanced and flushed before the session is cached.
     * A crash in between therefore skips an id rather than reusing one.
     */
    public final synchronized Session startSession(int dbId, License2 license, JobTrigger trigger, boolean isOnlyCallTask) {

        synchronized (core.persistenceStore) {

            Client client = core.persistence.clientRegistry.getCurrentClient();

            if (client != null) {
                Session session = core.persistenceStore.sessions.createEntity();
                session.setInstallId(client.getInstallId());
                session.setSessionId(client.getNextSessionId());

                session.setStatus(Session.Status.Logging);
                session.setLicense(license);
                session.setSessionTrigger(trigger);
                session.setInvalidated(false);
                // Tries, invalidation, power-on and part count start from fixed values.
                // rollOverPart later requires partCount to equal the last part's id, and the
                // single part created below has id 1.
                session.setTries(0);
                session.setDbId(dbId);
                session.setPartCount(1);
                session.setOnlyCallTask(isOnlyCallTask);
                session.setPowerOnDetected(false);
                session.setNxDroidVersion(NxCore.getVersionString());

                long timestamp = System.currentTimeMillis();
                // Truncates to whole seconds, so 12345 ms is stored as "12000". This daily
                // timestamp is the base that part start and end seconds count from in expirePart
                // and isSessionCurrent.
                session.setDailyTimestamp(String.valueOf(timestamp / 1000 * 1000)); // set the value in milli seconds
                // Resets the service tick clock to the same instant used for the timestamp, so
                // elapsed session seconds and the daily timestamp share one origin.
                core.coreTasks.serviceLogic.resetTickClock(timestamp);
                core.appContext.logger.log(Strings.format("Creating session at: %s (elapsedTime: %d)", Dates.formatMillis(timestamp), core.coreTasks.serviceLogic.zeroTimestamp));

                Config config = core.persistence.configCache.getConfig(client.getInstallId());
                session.setUserProfile(config.getUserProfile());

                // Claim the session id before storing the session
                client.setNextSessionId(client.getNextSessionId() + 1);
                core.persistenceStore.clients.cache(client);
                ((BaseCacheDao) core.persistenceStore.clients).flushAll();
                // The session's status is copied into the first part below, so the part starts in
                // Logging as well.
                core.persistenceStore.sessions.cache(session);

                // a new session comprises only one part
                SessionPart part = core.persistenceStore.sessionParts.createEntity();
                part.setInstallId(session.getInstallId());
                part.setSessionId(session.getSessionId());
                part.setPartId(1);
                part.setStartSec(0);
                part.setStatus(session.getStatus());

                // Only Onebutton, Scheduled and Manual map to a part trigger here. Other triggers,
                // or a null trigger, leave it unset, so the first call to setPartTrigger can still
                // fill it in.
                if (trigger != null) {
                    if (trigger == JobTrigger.Onebutton) {
                        part.setPartTrigger(TriggerType.OneButton);
                    } else if (trigger == JobTrigger.Scheduled) {
                        part.setPartTrigger(TriggerType.Scheduled);
                    } else if (trigger == JobTrigger.Manual) {
                        part.setPartTrigger(TriggerType.Manual);
                    }
                }

                core.persistenceStore.sessionParts.cache(part);

                return session;
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the WaitingFlush, non-invalidated session with the lowest session id among those
     * matched by the conditions, or null if none. Every result row is discarded. Ids 8, 5 and 6 in
     * that order yield the insert result for session 5.
     */
    public final Session findWaitingSession(Client client) {
        // works across all sessions of a given client
        Query query = new Query();
        Criterion<Session> criteria = core.persistenceStore.sessions.newCriteria();
        query.addAndCondition(criteria.equalTo(Session.INSTALL_ID, client.getInstallId()));
        query.addAndCondition(criteria.equalTo(Session.STATUS, Session.Status.toCode(Session.Status.WaitingFlush)));
        query.addAndCondition(criteria.equalTo(Session.INVALIDATED, Boolean.valueOf(false)));
        query.addOrCondition(criteria.equalTo(Session.SESSION_TRIGGER, JobTrigger.toInt(JobTrigger.Onebutton)));
        query.addOrCondition(criteria.equalTo(Session.SESSION_TRIGGER, JobTrigger.toInt(JobTrigger.Scheduled)));
        query.addOrCondition(criteria.equalTo(Session.SESSION_TRIGGER, JobTrigger.toInt(JobTrigger.Manual)));
        // Ascending order alone is not relied on: the loop below compares session ids directly to
        // keep the oldest.
        query.ascending = true;
        List<Session> result = core.persistenceStore.sessions.find(query);

        Session session = null;

        for (Session q : result) {
            if (session == null) {
                session = core.persistenceStore.sessions.insert(q);
            } else if (session.getSessionId() > q.getSessionId()) // Take the oldest session
            {
                session = core.persistenceStore.sessions.insert(q);
            }
            core.persistenceStore.sessions.discard(q);
        }

        return session;
    }

    /**
     * Chooses the session to process next from two candidates. The expired candidate is the first
     * Logging session that is either an expired Sms session or no longer current, with the latter
     * needing the cutoff to be reached or a Wi-Fi launch. The waiting candidate is the first
     * WaitingFlush session, taken only after the cutoff or under Wi-Fi. If both exist, the lower
     * session id wins: expired 5 against waiting 7 returns 5, expired 9 against waiting 7 returns
     * 7.
     */
    public final Session findSessionToLog(Client client, boolean isLaunchedUnderWifi) {
        // works across all sessions of a given client

        // Find all active (logging, but not invalidated) sessions
        Query queryLogging = new Query();
        Criterion<Session> criteriaLogging = core.persistenceStore.sessions.newCriteria();
        queryLogging.addAndCondition(criteriaLogging.equalTo(Session.INSTALL_ID, client.getInstallId()));
        queryLogging.addAndCondition(criteriaLogging.equalTo(Session.STATUS, Session.Status.toCode(Session.Status.Logging)));
        queryLogging.addAndCondition(criteriaLogging.equalTo(Session.INVALIDATED, Boolean.valueOf(false)));
        queryLogging.addOrCondition(criteriaLogging.equalTo(Session.SESSION_TRIGGER, JobTrigger.toInt(JobTrigger.Passive)));
        queryLogging.addOrCondition(criteriaLogging.equalTo(Session.SESSION_TRIGGER, JobTrigger.toInt(JobTrigger.Feedback)));
        queryLogging.addOrCondition(criteriaLogging.equalTo(Session.SESSION_TRIGGER, JobTrigger.toInt(JobTrigger.Sms)));
        queryLogging.ascending = true;
        List<Session> resultLogging = core.persistenceStore.sessions.find(queryLogging);

        Session loggingSession = null;
        Session expiredSession = null;
        // Rows without a daily timestamp are skipped here. The loop stops at the first qualifying
        // row.
        for (Session q : resultLogging) {

            if (q.getDailyTimestamp() != null) {
                JobTrigger jobTrigger = q.getSessionTrigger();
                // Sms sessions are tested for expiry first. An Sms session that has not expired
                // falls through to the isSessionCurrent test, which always reports Sms as current,
                // so it is never picked up as expired.
                if ((jobTrigger == JobTrigger.Sms) && isSmsSessionExpired(q)) {
                    expiredSession = core.persistenceStore.sessions.insert(q);
                    break;
                } else if (!core.persistence.sessionManager.isSessionCurrent(q, 0) && (isPastCutoff() || isLaunchedUnderWifi)) {
                    expiredSession = core.persistenceStore.sessions.insert(q);
                    break;
                }
            }
        }

        // All Logging results are discarded whether or not one was picked.
        for (Session q : resultLogging) {
            core.persistenceStore.sessions.discard(q);
        }

        // Find all the WaitingFlush sessions which were not invalidated
        Query queryWaitingFlush = new Query();
        Criterion<Session> criteriaWaitingFlush = core.persistenceStore.sessions.newCriteria();
        queryWaitingFlush.addAndCondition(criteriaWaitingFlush.equalTo(Session.INSTALL_ID, client.getInstallId()));
        queryWaitingFlush.addAndCondition(criteriaWaitingFlush.equalTo(Session.STATUS, Session.Status.toCode(Session.Status.WaitingFlush)));
        queryWaitingFlush.addAndCondition(criteriaWaitingFlush.equalTo(Session.INVALIDATED, Boolean.valueOf(false)));
        queryWaitingFlush.addOrCondition(criteriaWaitingFlush.equalTo(Session.SESSION_TRIGGER, JobTrigger.toInt(JobTrigger.Passive)));
        queryWaitingFlush.addOrCondition(criteriaWaitingFlush.equalTo(Session.SESSION_TRIGGER, JobTrigger.toInt(JobTrigger.Feedback)));
        queryWaitingFlush.addOrCondition(criteriaWaitingFlush.equalTo(Session.SESSION_TRIGGER, JobTrigger.toInt(JobTrigger.Sms)));
        queryWaitingFlush.ascending = true;
        List<Session> resultWaitingFlush = core.persistenceStore.sessions.find(queryWaitingFlush);

        // The condition does not depend on q, so the first WaitingFlush row is taken whenever the
        // cutoff has been reached or the launch was under Wi-Fi, and none is taken otherwise.
        for (Session q : resultWaitingFlush) {
            if (isPastCutoff() || isLaunchedUnderWifi) {
                loggingSession = core.persistenceStore.sessions.insert(q);
                break;
            }
        }

        for (Session q : resultWaitingFlush) {
            core.persistenceStore.sessions.discard(q);
        }

        // set the sessionToReturn
        Session sessionToReturn = null;
        if (loggingSession != null) {
            sessionToReturn = loggingSession;
        }
        // On equal ids the waiting session is kept, because only a strictly lower expired id
        // replaces it.
        if (expiredSession != null) {
            if (loggingSession == null) {
                sessionToReturn = expiredSession;
            } else {
                if (expiredSession.getSessionId() < loggingSession.getSessionId()) {
                    sessionToReturn = expiredSession;
                }
            }
        }

        return sessionToReturn;
    }

    /**
     * Caches all packets, advances the client's nextPacketId past the highest packet id, then
     * marks the stored session and every given part Flushed. Everything runs under the store lock,
     * so another caller of flushSession or flushParts cannot see the packets without the updated
     * counter.
     */
    public final void flushSession(Client client, Session session, List<SessionPart> parts, List<LogPacket> packets) {

        synchronized (core.persistenceStore) {

            // -1 marks "no packets". With packet ids 4, 9 and 7 the client's nextPacketId becomes
            // 10. With an empty list the client is left untouched.
            int maxPacketId = -1;
            for (LogPacket packet : packets) {
                core.persistenceStore.logPackets.cache(packet);
                maxPacketId = (packet.getPacketId() > maxPacketId) ? packet.getPacketId() : maxPacketId;
            }
            if (maxPacketId != -1) {
                // Update clients.nextPacketId
                core.persistenceStore.clients.cacheById(client, client);
                client.setNextPacketId(maxPacketId + 1);
                core.persistenceStore.clients.cache(client);
                ((BaseCacheDao) core.persistenceStore.clients).flushAll();
            }

            // The status is set on the entity returned by findById, not on the session argument,
            // so the caller's object keeps its old status.
            Session session2 = core.persistenceStore.sessions.findById(session);
            session2.setStatus(Session.Status.Flushed);
            core.persistenceStore.sessions.cache(session2);

            for (SessionPart part : parts) {
                part.setStatus(Session.Status.Flushed);
                core.persistenceStore.sessionParts.cache(part);
            }
        }
    }

    /**
     * Marks Flushed every session of the packet's install that is in WaitingFlush or Logging, has
     * a lower session id than the packet's session and has the same trigger. With a Passive packet
     * from session 10, Passive session 7 is flushed, while Sms session 9 and Passive session 12
     * keep their status.
     */
    public final void flushOlderSessions(LogPacket packet) {
        // This will take care to flush all older sessions which may be open in either WaitingFlush or Logging mode.
        synchronized (core.persistenceStore) {

            int refSessionId = packet.getSessionId();
            Session querySession = null;
            List<Session> sessions = null;

            querySession = core.persistenceStore.sessions.createEntity();
            querySession.setInstallId(packet.getInstallId());
            querySession.setStatus(Session.Status.WaitingFlush);

            sessions = core.persistenceStore.sessions.findReferences(querySession);
            // The packet's trigger is the receiver of equals, so a packet without a trigger makes
            // this comparison throw.
            for (Session q : sessions) {
                if (q.getSessionId() < refSessionId && packet.getSessionTrigger().equals(q.getSessionTrigger())) {
                    q.setStatus(Session.Status.Flushed);
                    core.persistenceStore.sessions.cache(q);
                }
                core.persistenceStore.sessions.discard(q);
            }
            // The query-by-example entity is discarded too, before it is replaced for the Logging
            // pass.
            core.persistenceStore.sessions.discard(querySession);

            // The second pass repeats the same filter for sessions still in Logging.
            querySession = core.persistenceStore.sessions.createEntity();
            querySession.setInstallId(packet.getInstallId());
            querySession.setStatus(Session.Status.Logging);

            sessions = core.persistenceStore.sessions.findReferences(querySession);
            for (Session q : sessions) {
                if (q.getSessionId() < refSessionId && packet.getSessionTrigger().equals(q.getSessionTrigger())) {
                    q.setStatus(Session.Status.Flushed);
                    core.persistenceStore.sessions.cache(q);
                }
                core.persistenceStore.sessions.discard(q);
            }
            core.persistenceStore.sessions.discard(querySession);
        }
    }

    /**
     * Like flushSession it writes the status to the entity returned by findById, leaving the
     * argument unchanged, and then discards that entity.
     */
    public final void markFlushed(Session session) {
        synchronized (core.persistenceStore) {
            Session session2 = core.persistenceStore.sessions.findById(session);
            session2.setStatus(Session.Status.Flushed);
            core.persistenceStore.sessions.cache(session2);
            core.persistenceStore.sessions.discard(session2);
        }
    }

    /**
     * Returns the session's parts whose status is Logging, copied into a new LinkedList, so the
     * caller can modify the returned list without touching the query result.
     */
    public final List<SessionPart> findLoggingParts(Session session) {
        // works within a given session of a given client

        List<SessionPart> parts = null;
        Query query = new Query();
        Criterion<SessionPart> criteria = core.persistenceStore.sessionParts.newCriteria();

        query.addAndCondition(criteria.equalTo(SessionPart.INSTALL_ID, session.getInstallId()));
        query.addAndCondition(criteria.equalTo(SessionPart.SESSION_ID, session.getSessionId()));
        query.addAndCondition(criteria.equalTo(SessionPart.STATUS, Session.Status.toCode(Session.Status.Logging)));
        List<SessionPart> parts2 = core.persistenceStore.sessionParts.find(query);

        parts = new LinkedList<SessionPart>();

        for (SessionPart q : parts2) {
            parts.add(q);
        }

        return parts;
    }

    /**
     * Despite its name it returns the parts whose status is not Flushed, meaning Logging and
     * WaitingFlush parts, as a new LinkedList.
     */
    public final List<SessionPart> findFlushedParts(Session session) {
        // works within a given session of a given client

        List<SessionPart> parts = null;
        Query query = new Query();
        Criterion<SessionPart> criteria = core.persistenceStore.sessionParts.newCriteria();

        query.addAndCondition(criteria.equalTo(SessionPart.INSTALL_ID, session.getInstallId()));
        query.addAndCondition(criteria.equalTo(SessionPart.SESSION_ID, session.getSessionId()));
        query.addAndCondition(criteria.notEqualTo(SessionPart.STATUS, Session.Status.toCode(Session.Status.Flushed)));
        List<SessionPart> parts2 = core.persistenceStore.sessionParts.find(query);

        parts = new LinkedList<SessionPart>();

        for (SessionPart q : parts2) {
            parts.add(q);
        }

        return parts;
    }

    /**
     * Closes the current last part at sessionSecs and opens the next one at sessionSecs + 1, then
     * records PartEnd and PartStart events. With partCount 3, last part id 3 and sessionSecs 7200,
     * part 3 ends at 7200 in WaitingFlush, partCount becomes 4 and part 4 starts at 7201 in
     * Logging.
     */
    public final void rollOverPart(Session session, int sessionSecs) {

        // The flusher is invoked before the store lock is taken, and nothing here requires it to
        // have anything pending.
        if (core.coreTasks != null) {

            core.coreTasks.flusher.flush();
        }
        synchronized (core.persistenceStore) {

            // Registers the session instance under its id before the partCount change is cached.
            core.persistenceStore.sessions.cacheById(session, session);
            SessionPart lastPart = findLastPart(session);

            if (lastPart == null) {
                core.appContext.logger.log("Aborting: Cannot obtain last session part");
                invalidateSession(session);
                return;
            }

            // partCount and the last part id are kept equal by startSession and by this method. A
            // mismatch means the part table and the session disagree, so the session is
            // invalidated instead of creating a part with a duplicate or skipped id.
            if (session.getPartCount().intValue() != lastPart.getPartId().intValue()) {
                core.appContext.logger.log("Aborting: Session part count does not match");
                invalidateSession(session);
                return;
            }

            // The closed part moves to WaitingFlush rather than Flushed, so it still appears in
            // findFlushedParts until flushParts or flushSession handles it.
            lastPart.setEndSec(sessionSecs);
            lastPart.setStatus(Session.Status.WaitingFlush);
            core.persistenceStore.sessionParts.cache(lastPart);

            session.setPartCount(session.getPartCount() + 1);
            core.persistenceStore.sessions.cache(session);

            // new part starts at 1 sec after the last part ended
            SessionPart part = core.persistenceStore.sessionParts.createEntity();
            part.setInstallId(session.getInstallId());
            part.setSessionId(session.getSessionId());
            // Deriving the id from the last part keeps ids consecutive and equal to the
            // incremented partCount.
            part.setPartId(lastPart.getPartId() + 1);
            part.setStartSec(sessionSecs + 1);
            part.setStatus(Session.Status.Logging);
            core.persistenceStore.sessionParts.cache(part);

            core.appContext.logger.log(Strings.format("Create new Session %d Part %d at second %d",
                    part.getSessionId(), part.getPartId(), part.getStartSec()));
        }
        // workflow: PartEnd is determined at the current part, but PartStart corresponds to the new part.
        if (core.coreTasks != null && core.coreTasks.store != null) {

            // These events are recorded after the store lock is released. If coreTasks or its
            // store is missing, only a warning is logged and the part change above still stands.
            core.persistence.logSessionStore.recordSessionEvent(core.coreTasks.store, session, SessionEvent.PartEnd, sessionSecs);
            core.persistence.logSessionStore.recordSessionEvent(core.coreTasks.store, session, SessionEvent.PartStart, sessionSecs + 1);
        } else {
            core.appContext.logger.log("WARNING: Running QoE session DB manager not found!");
        }
    }

    /**
     * Fills in the trigger of the session's last part only when it is null or Unknown, so the
     * first trigger recorded for a part wins. A null session is ignored, but a session without
     * parts makes part null here.
     */
    public final void setPartTrigger(Session session, TriggerType partTrigger) {

        synchronized (core.persistenceStore) {

            if (session != null) {
                SessionPart part = core.persistence.sessionManager.findLastPart(session);
                if (part.getPartTrigger() == null || part.getPartTrigger() == TriggerType.Unknown) {
                    part.setPartTrigger(partTrigger);
                    core.persistenceStore.sessionParts.cache(part);
                }
            }
        }
    }

    /**
     * Writes the flag to the stored entity looked up by id, not to the argument, then discards
     * that entity.
     */
    public final void setUpdateVersionDetected(Session session, boolean val) {
        synchronized (core.persistenceStore) {

            Session session2 = core.persistenceStore.sessions.findById(session);
            session2.setUpdateVersionDetected(val);
            core.persistenceStore.sessions.cache(session2);
            core.persistenceStore.sessions.discard(session2);
        }
    }

    /**
     * While set, isSessionCurrent reports every Passive session with a daily timestamp as not
     * current, which lets the lookups expire it regardless of the calendar day.
     */
    public final synchronized void setForceExpire(boolean forceExpire) {
        this.forceExpire = forceExpire;
    }

    /**
     * Feedback and Sms sessions are always current. A Passive session is current only when its
     * daily timestamp falls on the same server-zone calendar day as now and forceExpire is not
     * set. Every other trigger, a missing timestamp, or partSec of two days or more gives false.
     * The check has side effects: it may invalidate the session, stop traffic, or set the last
     * part's trigger to Scheduled.
     */
    public final synchronized boolean isSessionCurrent(Session session, long partSec) {
        boolean ok = false;

        JobTrigger jobType = session.getSessionTrigger();
        if ((jobType == JobTrigger.Feedback) || (jobType == JobTrigger.Sms)) {
            ok = true;
        } else if (jobType == JobTrigger.Passive) {
            String timestamp = session.getDailyTimestamp();
            if (timestamp == null) {
                core.appContext.logger.log("Aborting: Cannot obtain daily timestamp");
                invalidateSession(session);
            } else {
                // 2 * 86400 is 172800 seconds. In this branch ok stays false and
                // recorder.stopTraffic is called, so core.coreTasks must be non-null. Callers that
                // pass 0 never reach it.
                if (partSec >= 2 * 86400) {
                    // Sessions reaching 2 continuous days of logging are considered anomalous
                    core.appContext.logger.log("Session too large: 2 continuous days logging");
                    core.coreTasks.recorder.stopTraffic();

                } else {
                    // The zone is refreshed before both readings, so the session day and today are
                    // computed in the same zone.
                    refreshTimeZone();
                    calendar.setTimeInMillis(Long.parseLong(timestamp));
                    // Encodes the day as year * 1000 + day of year, so day 61 of year Y becomes Y
                    // * 1000 + 61. Two instants compare equal only on the same calendar day in
                    // that zone, including across a year boundary.
                    int sessionDay = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);

                    // get the current day from the calendar
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    int currentIndex = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);

                    if (!forceExpire) {
                        // compare if they are different
                        if (sessionDay == currentIndex) {
                            ok = true;
                        } else {
                            // Marks the last part as ended by the schedule before reporting the
                            // day change. Only the first trigger set on a part sticks.
                            core.persistence.sessionManager.setPartTrigger(session, TriggerType.Scheduled);
                            try {
                                // Any exception while formatting or logging the diagnostic is
                                // swallowed, so it cannot change the result.
                                SimpleDateFormat formatter = DateFormats.createFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                core.appContext.logger.log(Strings.format("Session for different day: %d (%s) -> today %d (%s)", sessionDay,
                                        formatter.format(Long.parseLong(timestamp)), currentIndex, formatter.format(System.currentTimeMillis())));

                                core.appContext.logger.log(Strings.format("SeverCalendar offset: %d secs", calendar.getTimeZone().getRawOffset() / 1000));
                            } catch (Exception e) {

                            }
                        }

                    } else {
                        // ok stays false here, so the session is treated as not current.
                        core.appContext.logger.log("Force session expired");

                    }
                }
            }
        }
        return ok;
    }

    /**
     * Returns the first Logging, non-invalidated session among those matched by the conditions,
     * with a daily timestamp, that isSessionCurrent accepts while the send cutoff has been
     * reached. It returns null otherwise. As in the other lookups, all fetched rows are discarded
     * afterwards.
     */
    public final Session findExpiredSession(Client client) {
        // works across all sessions of a given client

        Session session = null;
        // Find all active sessions
        Query q = new Query();
        Criterion<Session> criteria = core.persistenceStore.sessions.newCriteria();
        q.addAndCondition(criteria.equalTo(Session.INSTALL_ID, client.getInstallId()));
        q.addAndCondition(criteria.equalTo(Session.STATUS, Session.Status.toCode(Session.Status.Logging))); // Not interested in WaitingFlush
        q.addAndCondition(criteria.equalTo(Session.INVALIDATED, Boolean.valueOf(false)));
        q.addOrCondition(criteria.equalTo(Session.SESSION_TRIGGER, JobTrigger.toInt(JobTrigger.Passive))); // Not interested in Onebutton and Scheduled
        q.addOrCondition(criteria.equalTo(Session.SESSION_TRIGGER, JobTrigger.toInt(JobTrigger.Feedback)));
        q.ascending = true;
        List<Session> temp = core.persistenceStore.sessions.find(q);

        for (Session q2 : temp) {

            String timestamp = q2.getDailyTimestamp();
            if (timestamp == null) {
                continue;
            }
            // isSessionCurrent runs for each row with a timestamp before the cutoff is tested, so
            // its side effects, such as setting a Scheduled part trigger, happen even when no
            // session is returned.
            if (core.persistence.sessionManager.isSessionCurrent(q2, 0)) {
                if (isPastCutoff()) {
                    session = core.persistenceStore.sessions.insert(q2);
                    break;
                }
            }
        }
        for (Session q2 : temp) {
            core.persistenceStore.sessions.discard(q2);
        }
        return session;
    }

    /**
     * Same packet caching and nextPacketId update as flushSession, but only the given parts become
     * Flushed. The session's own status is left unchanged, which lets a session keep logging after
     * some of its parts are uploaded.
     */
    public final void flushParts(Client client, Session session, List<SessionPart> parts, List<LogPacket> packets) {

        synchronized (core.persistenceStore) {

            int maxPacketId = -1;
            for (LogPacket packet : packets) {
                core.persistenceStore.logPackets.cache(packet);
                maxPacketId = (packet.getPacketId() > maxPacketId) ? packet.getPacketId() : maxPacketId;
            }
            if (maxPacketId != -1) {
                // Update clients.nextPacketId
                core.persistenceStore.clients.cacheById(client, client);
                client.setNextPacketId(maxPacketId + 1);
                core.persistenceStore.clients.cache(client);
                ((BaseCacheDao) core.persistenceStore.clients).flushAll();
            }

            // Only the parts passed in are updated; the session argument is used for its dbId in
            // the log line.
            for (SessionPart part : parts) {
                part.setStatus(Session.Status.Flushed);
                core.persistenceStore.sessionParts.cache(part);

                core.appContext.logger.log(Strings.format("flushPart: DB:%d, Session:%d, Part:%d, PartSecs:%d<->%d", session.getDbId(),
                        part.getSessionId(), part.getPartId(), part.getStartSec(), part.getEndSec()));
            }
        }
    }


    /**
     * Chooses WaitingFlush or Flushed for a session and writes it to the stored entity looked up
     * by id. The decision reads fields of the argument, not of that entity. The client for the
     * session's install must exist, because its install id is dereferenced to load the config.
     */
    public final void updateStatus(Session session) {
        synchronized (core.persistenceStore) {

            Session sessionClone = core.persistenceStore.sessions.findById(session);
            Client client = core.persistence.clientRegistry.findClientByInstallId(session.getInstallId());
            Config config = core.persistence.configCache.getConfig(client.getInstallId());
            // A null technology mask counts as 0, so no Wi-Fi bit is set.
            Integer technology = session.getDataTechnologies() == null ? 0 : session.getDataTechnologies();

            // Only Manual, Onebutton and Scheduled sessions can be moved to Flushed by the checks
            // below. Every other trigger goes to WaitingFlush, or to Flushed when invalidated.
            if ((session.getSessionTrigger() == JobTrigger.Manual)
                    || (session.getSessionTrigger() == JobTrigger.Onebutton)
                    || (session.getSessionTrigger() == JobTrigger.Scheduled)) {
                // A Manual, Onebutton or Scheduled session that used Wi-Fi is dropped straight to
                // Flushed unless it was call-only or zipping under Wi-Fi is enabled in the
                // settings.
                if (((technology & DataTechnology.toMask(DataTechnology.Wifi)) > 0) &&
                        !session.getOnlyCallTask() &&
                        !SettingsStore.isZipUnderWifi()) {
                    sessionClone.setStatus(Session.Status.Flushed);
                    core.appContext.logger.log("SessionId: " + sessionClone.getSessionId()  + " was executed under Wi-Fi technology");
                } else if (session.getInvalidated()) {
                    sessionClone.setStatus(Session.Status.Flushed);
                } else if ((session.getSessionTrigger() == JobTrigger.Passive) && !config.getPassiveSessionsAllowed()) {
                    sessionClone.setStatus(Session.Status.Flushed);
                } else if ((session.getSessionTrigger() == JobTrigger.Feedback) && !config.getFeedbackSessionsAllowed()) {
                    sessionClone.setStatus(Session.Status.Flushed);
                } else if ((session.getSessionTrigger() == JobTrigger.Onebutton) && !config.getOneButtonTestAllowed()) {
                    sessionClone.setStatus(Session.Status.Flushed);
                } else {
                    sessionClone.setStatus(Session.Status.WaitingFlush);
                }
            } else if (session.getInvalidated()) {
                sessionClone.setStatus(Session.Status.Flushed);
            } else {
                sessionClone.setStatus(Session.Status.WaitingFlush);
            }
            // The entity is cached and then discarded, so this method keeps no reference to it.
            core.persistenceStore.sessions.cache(sessionClone);
            core.persistenceStore.sessions.discard(sessionClone);
        }
    }

    /**
     * For Passive sessions, decides whether the current last part has reached its hour limit and,
     * if so, rolls over to a new part at partSec. Parts are aligned to blocks of
     * NxConfig.hoursPerPassivePart hours in the server zone. A pending requestPartExpiry forces
     * the rollover once. Other triggers are ignored, and a session without parts is invalidated.
     */
    public final synchronized void expirePart(Session session, long partSec) {

        if (session.getSessionTrigger() == JobTrigger.Passive) {

            String timestamp = session.getDailyTimestamp();
            refreshTimeZone();
            // Is current hour (at begin) >= last hour determined by hoursPerPart?
            SessionPart part = findLastPart(session);
            if (part == null) {
                core.appContext.logger.log("Aborting: Cannot obtain last session part");
                invalidateSession(session);
            } else {
                // A part's absolute start is the session's daily timestamp plus the part's
                // startSec in milliseconds. The end of the window is the same base plus partSec.
                Long partStartMillis = Long.parseLong(timestamp) + part.getStartSec().longValue() * 1000L;
                calendar.setTimeInMillis(partStartMillis);
                int hourDayStart = calendar.get(Calendar.HOUR_OF_DAY);

                boolean limitReached = false;

                // The forced path skips the hour test, and the flag is cleared so it applies to
                // one rollover only.
                if (forcePartExpire) {
                    limitReached = true;
                    core.appContext.logger.log("Force session part expire");
                    forcePartExpire = false;

                } else if (hourDayStart < 24 - NxConfig.hoursPerPassivePart) {
                    // Is current hour (at end) >= limited hour determined by hoursPerPart?
                    long currentDate = Long.parseLong(timestamp) + partSec * 1000;
                    calendar.setTimeInMillis(currentDate);
                    int thisHour = calendar.get(Calendar.HOUR_OF_DAY);

                    // The limit is the end of the block containing the start hour. With
                    // hoursPerPassivePart of 6 and a start at hour 13, the limit is 13 - 1 + 6 =
                    // 18, so the part expires once the current hour is 18 or later. The guard
                    // above skips this check when the start hour is within the last block, where
                    // the limit would be 24 or more and could never be reached.
                    if (thisHour >= hourDayStart - (hourDayStart % NxConfig.hoursPerPassivePart) + NxConfig.hoursPerPassivePart) {
                        long localSystemClockTime = System.currentTimeMillis();
                        // Compares the wall clock with the time derived from partSec. A gap over
                        // one second is only logged and does not change the decision.
                        long clockDifference = localSystemClockTime - currentDate;
                        if (clockDifference > 1000) {
                            core.appContext.logger.log("Warning, part expired with a discrepancy of " + clockDifference + " msecs between the wall time and the monotonic time");
                        }
                        limitReached = true;
                    }
                }
                if (limitReached) {
                    core.persistence.sessionManager.setPartTrigger(session, TriggerType.Scheduled);
                    // The part is tagged Scheduled before rolling over, so the closing part
                    // records why it ended.
                    rollOverPart(session, (int) partSec);
                    try {
                        SimpleDateFormat formatter = DateFormats.createFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        Long currentDate = Long.parseLong(timestamp) + partSec * 1000;
                        core.appContext.logger.log(Strings.format("Session %d Part %d expired: %s - %s",
                                part.getSessionId(), part.getPartId(),
                                formatter.format(new Date(partStartMillis)), formatter.format(new Date(currentDate))));

                        core.appContext.logger.log(Strings.format("SeverCalendar offset: %d secs", calendar.getTimeZone().getRawOffset() / 1000));
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Reads the flag under the same monitor that setForceExpire writes it with.
     */
    public final synchronized boolean getForceExpire() {
        return forceExpire;
    }

    /**
     * Returns the epoch millis of the next midnight in the client's server zone. With a null
     * client the calendar keeps the zone from its last use.
     */
    public final synchronized long nextDayStart(Client client) {
        applyTimeZone(client);
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Adding one day via DAY_OF_YEAR relies on the calendar being lenient, its default, so the
        // last day of a year rolls into the next year.
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);

        return calendar.getTimeInMillis();
    }

    /**
     * Sets the invalidated flag on every stored session of the client, whatever its status or
     * trigger. invalidateSession takes this monitor and the store lock again, which reentrancy
     * allows.
     */
    public final synchronized void invalidateSessions(Client client) {
        // works across all sessions of given client
        if (client != null) {
            core.appContext.logger.log("Invalidate sessions for client: " + client.getInstallId());

            synchronized (core.persistenceStore) {
                Session querySession = core.persistenceStore.sessions.createEntity();
                querySession.setInstallId(client.getInstallId());

                List<Session> sessions = core.persistenceStore.sessions.findReferences(querySession);
                for (Session q : sessions) {
                    invalidateSession(q);

                }
                core.persistenceStore.sessions.discard(querySession);
            }
        }
    }

    /**
     * Invalidates each non-invalidated Passive session when the config disallows passive sessions,
     * and each Feedback session when feedback is disallowed. Nothing happens when the client or
     * its config is missing.
     */
    public final synchronized void invalidateDisallowed(Client client) {
        if (client != null) {
            Config config = core.persistence.configCache.getConfig(client.getInstallId());
            if (config != null) {
                boolean passiveAllowed = config.getPassiveSessionsAllowed();
                boolean feedbackAllowed = config.getFeedbackSessionsAllowed();

                synchronized (core.persistenceStore) {
                    Session querySession = core.persistenceStore.sessions.createEntity();
                    querySession.setInstallId(client.getInstallId());
                    querySession.setInvalidated(false);

                    List<Session> sessions = core.persistenceStore.sessions.findReferences(querySession);
                    for (Session q : sessions) {
                        // Sessions of other triggers are never touched here, whatever the config
                        // says.
                        if (((q.getSessionTrigger() == JobTrigger.Passive) && !passiveAllowed) ||
                                ((q.getSessionTrigger() == JobTrigger.Feedback) && !feedbackAllowed)) {
                            q.setInvalidated(true);
                            core.persistenceStore.sessions.cache(q);
                            core.appContext.logger.log("Invalidating session: " + q.getSessionId() + " for client: " + client.getUserId());
                        }

                    }
                    core.persistenceStore.sessions.discard(querySession);
                }
            }
        }
    }

    /**
     * For Passive sessions, computes the seconds from the daily timestamp to the last second of
     * that day in the server zone, via Dates.secondsBetween. Returns -1 for every other trigger.
     */
    public final synchronized long secondsUntilDayEnd(Session session) {
        long secs = -1;

        if (session.getSessionTrigger() == JobTrigger.Passive) {
            String timestamp = session.getDailyTimestamp();
            refreshTimeZone();

            calendar.setTimeInMillis(Long.parseLong(timestamp));

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Midnight of the next day minus one second gives 23:59:59 of the session's day. The
            // end is not 24:00, so the last second belongs to the session day.
            calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);
            calendar.add(Calendar.SECOND, -1);

            secs = Dates.secondsBetween(calendar.getTimeInMillis(), timestamp);
        }

        return secs;
    }

    /**
     * Pairs with findLastPart: it reads the start second of the first part the query returns in
     * ascending order.
     */
    public final synchronized Integer getFirstPartStartSec(Session session) {
        Query query = new Query();
        Criterion<SessionPart> criteria = core.persistenceStore.sessionParts.newCriteria();
        query.addAndCondition(criteria.equalTo(SessionPart.INSTALL_ID, session.getInstallId()));
        query.addAndCondition(criteria.equalTo(SessionPart.SESSION_ID, session.getSessionId()));
        // This uses ascending order with the same limit as findLastPart. It returns null when the
        // session has no parts.
        query.ascending = true;
        query.setLimit(1);
        List<SessionPart> parts = core.persistenceStore.sessionParts.find(query);
        return parts.size() > 0 ? parts.get(0).getStartSec() : null;
    }

    /**
     * The request is consumed by the next expirePart call that reaches a Passive session's last
     * part.
     */
    public final synchronized void requestPartExpiry() {
        forcePartExpire = true;
    }


    /**
     * Marks the session invalidated in place on the instance passed in and caches it. A null
     * session is ignored. Invalidated sessions are excluded by the lookups that filter on
     * INVALIDATED, and updateStatus sends them to Flushed.
     */
    public final synchronized void invalidateSession(Session session) {
        if (session != null) {
            synchronized (core.persistenceStore) {
                core.persistenceStore.sessions.cacheById(session, session);
                core.appContext.logger.log("Invalidate session: " + session.getSessionId());

                session.setInvalidated(true);
                core.persistenceStore.sessions.cache(session);
            }
        }
    }

    /**
     * Deletes every part of the session before the session itself, so no part is left pointing at
     * a deleted session id. Both deletes run under one store lock.
     */
    public final void deleteSession(Session q) {

        synchronized (core.persistenceStore) {

            Query query = new Query();
            Criterion<SessionPart> criteria = core.persistenceStore.sessionParts.newCriteria();
            query.addAndCondition(criteria.equalTo(SessionPart.INSTALL_ID, q.getInstallId()));
            query.addAndCondition(criteria.equalTo(SessionPart.SESSION_ID, q.getSessionId()));

            List<SessionPart> parts = core.persistenceStore.sessionParts.find(query);
            for (SessionPart part : parts) {
                core.persistenceStore.sessionParts.deleteById(part);
            }

            core.persistenceStore.sessions.deleteById(q);
        }
    }
}
