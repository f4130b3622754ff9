package ch.dorlevan.nxdroid.core.persistence.cache;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.SessionEvent;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogSession;
import ch.dorlevan.persistence.Repository;
import ch.dorlevan.persistence.ReflectiveDefinition;
import ch.dorlevan.persistence.sqlite.Database;
import ch.dorlevan.persistence.sqlite.SqliteTable;

import java.util.List;

public final class LogSessionStore {

    private NxCore core = NxCore.getInstance();

    /**
     * Each call builds a table over `database`. The first session matching sessionId and status is
     * inserted and that result returned; all matches and the filter are discarded. Returns null
     * when none match.
     */
    public static LogSession findFirstSession(Database database, int sessionId, SessionEvent status) {
        Repository findStore = new SqliteTable<>(database, new ReflectiveDefinition<LogSession>(LogSession.class));
        LogSession session = null;
        LogSession filter = (LogSession) findStore.createEntity();
        filter.setSessionId(sessionId);
        filter.setStatus(status);
        List<LogSession> sessions = findStore.findReferences(filter);
        if (sessions.size() > 0) {
            session = (LogSession) findStore.insert(sessions.get(0));

            // discard the found sessions
            for (LogSession s : sessions) {
                findStore.discard(s);
            }
        }
        findStore.discard(filter);
        return session;
    }

    /**
     * Same as findFirstSession, but uses the last match.
     */
    public static LogSession findLastSession(Database database, int sessionId, SessionEvent status) {
        Repository findStore = new SqliteTable<>(database, new ReflectiveDefinition<LogSession>(LogSession.class));
        LogSession session = null;
        LogSession filter = (LogSession) findStore.createEntity();
        filter.setSessionId(sessionId);
        filter.setStatus(status);
        List<LogSession> sessions = findStore.findReferences(filter);
        if (sessions.size() > 0) {
            session = (LogSession) findStore.insert(sessions.get(sessions.size() - 1));

            // discard the found sessions
            for (LogSession s : sessions) {
                findStore.discard(s);
            }
        }
        findStore.discard(filter);
        return session;
    }

    /**
     * Elapsed seconds are narrowed to int. Only SessionStart gets a timestamp: the daily timestamp
     * for passive sessions, otherwise the current milliseconds as a string.
     */
    public final LogSession recordSessionEvent(Database database, Session session, SessionEvent status, long secondsSinceTestSessionStart) {
        Repository insertStore = new SqliteTable<>(database, new ReflectiveDefinition<LogSession>(LogSession.class));
        LogSession logSession = (LogSession) insertStore.createEntity();
        logSession.setSecsElapsed((int) secondsSinceTestSessionStart);
        logSession.setSessionId(session.getSessionId());
        logSession.setStatus(status);
        if (status == SessionEvent.SessionStart){
            if (session.getSessionTrigger() == JobTrigger.Passive) {
                logSession.setTimestamp(session.getDailyTimestamp());
            } else {
                logSession.setTimestamp(String.valueOf(System.currentTimeMillis()));
            }
        }

        // The APN is recorded only on Connecting.
        if (status == SessionEvent.Connecting) {
            logSession.setApn(this.core.bufferStore.history.apn);
        }

        // Connected always records a delay of 0. The IP address is recorded only for non-passive
        // sessions.
        if (status == SessionEvent.Connected) {
            logSession.setConnectionDelay(0);
            if (session.getSessionTrigger() != JobTrigger.Passive) {
                logSession.setIpAddress(this.core.eventServices.connectivityMonitor.localIp);
            }
        }

        insertStore.cache(logSession);
        return logSession;
    }
}
