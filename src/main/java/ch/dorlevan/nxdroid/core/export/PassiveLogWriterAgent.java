/*
 * Turns passive logging sessions into zipped log packets for later sending. prepareFlush and
 * finishFlush first pass each session the session manager reports as ready to the inherited
 * flushSession. They then pass expired or still-logging passive sessions to flushSession2, which
 * reads the session's SessionStart timestamp and writes each part waiting for flush into its own
 * zip file with a matching packet. Every session fetched is discarded from the session cache once
 * handled, and both entry points finish by scheduling the next send when isSendDue reports true.
 */
package ch.dorlevan.nxdroid.core.export;

import android.os.SystemClock;

import ch.dorlevan.nxdroid.core.BaseCoreService;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.NxEdition;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.License2;
import ch.dorlevan.nxdroid.core.model.SessionEvent;
import ch.dorlevan.nxdroid.core.persistence.LogDatabase2;
import ch.dorlevan.nxdroid.core.persistence.cache.LogSessionStore;
import ch.dorlevan.nxdroid.core.persistence.cache.SessionManager;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.LogPacket;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.persistence.entities.SessionPart;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogSession;
import ch.dorlevan.persistence.Query;
import ch.dorlevan.persistence.Criterion;
import ch.dorlevan.persistence.sqlite.Database;
import ch.dorlevan.util.Dates;
import ch.dorlevan.util.Strings;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipOutputStream;

public abstract class PassiveLogWriterAgent extends AbstractSessionFlusher {
	
	/**
	 * Taken from the NxCore singleton when the agent is built; used to clear coverage DAOs and
	 * save the OS snapshot before parts are written.
	 */
	private BaseCoreService coreTasks = NxCore.getInstance().coreTasks;

	
	
	/**
	 * Registered clients get their waiting parts written; blacklisted clients get the session
	 * marked flushed and their packets from the expected id on marked for deletion; other statuses
	 * do nothing. Errors are logged and swallowed, and the log database is closed in every case.
	 */
	private void flushSession2(Client client, Session session) {
		Database logDb = null;
		try {
			if (client.getStatus() == Client.Status.Registered) {
				calendar.setTimeZone(Dates.timeZoneOf(client.getServerTimezoneOffset()));
				logDb = openDatabase(session);
				int sessionId = session.getSessionId();
				coreTasks.clearCoverageDaos();
				coreTasks.recorder.saveOsSnapshot((LogDatabase2) logDb, session);
				
					LogSession logSession = LogSessionStore.findFirstSession(logDb, sessionId, SessionEvent.SessionStart);
					// Without a SessionStart timestamp no part time can be computed, so the whole
					// session is invalidated and the IllegalStateException below logs only its
					// message.
					if (logSession == null || logSession.getTimestamp() == null) {
						core.persistence.sessionManager.invalidateSession(session);
						throw new IllegalStateException("Aborting: SessionStart not logged");
					}
				// Used as a millisecond base: part offsets in seconds are multiplied by 1000 and
				// added to it; an unparsable value falls to the general catch.
				long sessionStart = Long.parseLong(logSession.getTimestamp());


				// get all pending parts for this session
				SessionManager sessionManager = core.persistence.sessionManager;
				// Selects parts of this install and session whose status code is WaitingFlush.
				Query criteria = new Query();
				Criterion<SessionPart> query = core.persistenceStore.sessionParts.newCriteria();
				criteria.addAndCondition(query.equalTo(SessionPart.INSTALL_ID, session.getInstallId()));
				criteria.addAndCondition(query.equalTo(SessionPart.SESSION_ID, session.getSessionId()));
				criteria.addAndCondition(query.equalTo(SessionPart.STATUS,
						Integer.valueOf(Session.Status.toCode(Session.Status.WaitingFlush))));
				List<SessionPart> parts = core.persistenceStore.sessionParts.find(criteria);
				if (parts.size() > 0) {
					core.appContext.logger.log("flushPassivePart");
					LinkedList<LogPacket> packets = new LinkedList<LogPacket>();

					// Packet ids run consecutively from the client's next id, one per part: next
					// id 7 with three parts gives packets 7, 8 and 9.
					int packetId = client.getNextPacketId();
					if (NxCore.mode != NxEdition.NxDroidPlus) {
						core.persistence.logPacketStore.cleanupZipFiles();					
					}
					
					for (SessionPart p : parts) {
						// A part whose start is not before its end invalidates the session and
						// ends the loop; packets built for earlier parts are still handed to
						// flushParts with the full parts list.
						if (p.getStartSec() >= p.getEndSec()) {
							core.appContext.logger.log(Strings.format("Invalidate full session %d: part %d FROM %d - %d secs", p.getSessionId(),
									p.getPartId(), p.getStartSec(), p.getEndSec()));
							core.persistence.sessionManager.invalidateSession(session);
							break;
						} else {
							 core.appContext.logger.log(Strings.format("PART %d FROM %d - %d secs", p.getPartId(),
							 p.getStartSec(), p.getEndSec()));
						}

						File outputFile = zipFile(client, packetId);
						ZipOutputStream zos = openZipStream(outputFile);

						long before = System.nanoTime();
						// finish writes the zip trailer before close; close sits in finally so the
						// stream is released even when writePart throws.
						try {
							writePart(logDb, zos, new PartInfo(p, packetId, sessionStart));

							zos.finish();
						} finally {
							zos.close();
						}
						long dur = System.nanoTime() - before;
						core.appContext.logger.log(Strings.format("PART generation: %d ms", (dur / 1000000)));

						// Example: sessionStart 1,000,000 ms and a part from 30 to 90 s give
						// 1,030,000 to 1,090,000 ms.
						long startMillis = sessionStart + 1000L * p.getStartSec();
						long endMillis = sessionStart + 1000L * p.getEndSec();

						LogPacket packet = core.persistence.sessionManager.createPacket(session, packetId,
								outputFile.getAbsolutePath(), startMillis, endMillis);
						packet.setPartTrigger(p.getPartTrigger());
						packets.add(packet);

						core.appContext.logger.log(Strings.format("Finished writing part to disk. Session: %d, part: %d",
								session.getSessionId(), p.getPartId()));
						packetId++;
					}

					// Parts and their packets are handed over together only after the whole loop,
					// not per part.
					core.persistence.sessionManager.flushParts(client, session, parts, packets);

					SettingsStore.setNextSendTimeMillis(0);
				} else {
					core.appContext.logger.log("Current session still has not parts to flush");
				}
			} else if (client.getStatus() == Client.Status.Blacklisted){
				core.persistence.sessionManager.markFlushed(session);
				core.appContext.logger.log("Client blacklisted, packets not flushed");
				core.persistence.logPacketStore.markPacketsForDeletion(client, client.getExpectedPacketId());
			}
			
		} catch (IllegalStateException e) {
			try {
				core.appContext.logger.log(e.getMessage());
			} catch (Exception ex) {
				// ignore
			}
		} catch (Exception e) {
			try {
				core.appContext.logger.log(e);
			} catch (Exception f) {
				// ignore
			}
		} finally {
			if (logDb != null) {
				logDb.close();
			}
		}
	}


	/**
	 * Handles ready sessions with findSessionToLog(client, false), then at most one expired
	 * session. Any client status except PendingRegister proceeds, and the stop message is logged
	 * even after an exception.
	 */
	@Override
	public final void prepareFlush() {
		try {
			core.appContext.logger.log("Start passive logWriterAgent");
			Client client = core.persistence.clientRegistry.getCurrentClient();
			if (client != null && client.getStatus() != Client.Status.PendingRegister) {	
				calendar.setTimeZone(Dates.timeZoneOf(client.getServerTimezoneOffset()));				
				Session session = core.persistence.sessionManager.findSessionToLog(client, false);
				while (session != null) {
					flushSession(client, session);
					core.persistenceStore.sessions.discard(session);
					session = core.persistence.sessionManager.findSessionToLog(client, false);
				}
				session = core.persistence.sessionManager.findExpiredSession(client);
				if (session != null) {
					flushSession2(client, session);
					core.persistenceStore.sessions.discard(session);				
				}
				
				if (isSendDue()) {
					scheduleNextSend(client);
				}
				
				
			} else {
				core.appContext.logger.log("Client not registered");
			}
		} catch (Exception e) {
			try {
				core.appContext.logger.log(e);
			} catch (Exception ex) {
				// ignore any error when failing to log the error
			}
		}
		try {
			core.appContext.logger.log("Stop passive logWriterAgent");
		} catch (Exception e) {
			// ignore any error when failing to log the error
		}
	}


	@Override
	public final void finishFlush() {
		// Captured once so every logging session rolls over at the same instant.
		long now = SystemClock.elapsedRealtime();
		Client client = core.persistence.clientRegistry.getCurrentClient();
		if (client != null && client.getStatus() != Client.Status.PendingRegister) {
			calendar.setTimeZone(Dates.timeZoneOf(client.getServerTimezoneOffset()));			
			Session session = core.persistence.sessionManager.findSessionToLog(client, true);			
			while (session != null) {
				flushSession(client, session);
				core.persistenceStore.sessions.discard(session);
				session = core.persistence.sessionManager.findSessionToLog(client, true);
			}
			
			// template used to look up the passive sessions currently logging
			Session currentSession = core.persistenceStore.sessions.createEntity();
			currentSession.setStatus(Session.Status.Logging);
			currentSession.setInstallId(client.getInstallId());
			currentSession.setLicense(License2.QoE);
			currentSession.setSessionTrigger(JobTrigger.Passive);
			currentSession.setInvalidated(false);
			
			// Matches on status Logging, this install, QoE license, Passive trigger and not
			// invalidated; several matches only produce a warning and are all processed.
			List<Session> list = core.persistenceStore.sessions.findReferences(currentSession);
			if (list.size() > 1) {
				core.appContext.logger.log("WARNING: " + list.size() + " passive session logging at same time!");
			}
			for (Session s: list) {
				// Each found session is put into the by-id cache before rollover and flush, and
				// discarded afterwards.
				core.persistenceStore.sessions.cacheById(s, s);
				// Session time divided by 1000 gives whole seconds for rollOverPart: 125,400
				// becomes 125.
				long elapsed = core.coreTasks.recorder.toSessionTime(now) / 1000;
				core.persistence.sessionManager.rollOverPart(s, (int) elapsed);
				flushSession2(client, s);
				core.persistenceStore.sessions.discard(s);
			}

			if (isSendDue()) {
				scheduleNextSend(client);
			}
			
			// The lookup template is discarded as well, so it leaves no cached entity behind.
			core.persistenceStore.sessions.discard(currentSession);

		} else {
			core.appContext.logger.log("Client not registered");
		}
	};

	/**
	 * Requires status Registered, stricter than the flush methods, which accept any status but
	 * PendingRegister. A found session is discarded right away, so the check leaves nothing
	 * cached.
	 */
	public final boolean hasPendingSessions() {
		Client client = core.persistence.clientRegistry.getCurrentClient();
		if (client != null && client.getStatus() == Client.Status.Registered) {
			calendar.setTimeZone(Dates.timeZoneOf(client.getServerTimezoneOffset()));		
			Session session = core.persistence.sessionManager.findSessionToLog(client, false);
			if (session != null) {			
				core.persistenceStore.sessions.discard(session);
				return true;
			}
			session = core.persistence.sessionManager.findExpiredSession(client);
			if (session != null) {
				core.persistenceStore.sessions.discard(session);
				return true;
			}
		} 
		return false;
	}
			
}
