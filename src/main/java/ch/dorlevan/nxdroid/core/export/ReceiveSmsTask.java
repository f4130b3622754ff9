package ch.dorlevan.nxdroid.core.export;

import android.content.Intent;
import android.os.SystemClock;
import android.telephony.SmsMessage;

import ch.dorlevan.nxdroid.core.AppFlavor;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.NxEdition;
import ch.dorlevan.nxdroid.core.persistence.LogDatabase2;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogSmsB;
import ch.dorlevan.nxdroid.core.util.PermissionChecks;
import ch.dorlevan.nxdroid.core.util.SmsPduParser;
import ch.dorlevan.util.SntpTimeClient;

import java.util.ArrayList;
import java.util.Date;

/**
 * Handles one SMS broadcast. It needs SMS permission and an active license, records only Nx
 * messages, and opens a session on the first one.
 */
public final class ReceiveSmsTask implements Runnable {
	final SmsLogAgent agent;
	final Intent intent;

	public ReceiveSmsTask(SmsLogAgent agent, Intent intent) {
		this.agent = agent;
		this.intent = intent;
	}

	@Override
	public void run() {
		if (!PermissionChecks.hasSmsPermissions(agent.core.context)) {
			agent.log("Sms received but SMS permission has not been granted to process it");
			return;
		}

		try {
			agent.wakeLock.acquire();
			agent.log("Acquire CPU " + agent.wakeLock.toString());

			// If we are not licensed, we do nothing
			if (!agent.isLicensed()) {
				return;
			};

			ArrayList<SmsMessage> smsMessages = SmsPduParser.extractNxSmsMessages(intent);

			if (smsMessages.isEmpty()) {
				return;
			}

			// At this point we know that we have at least one NxSms in the
			// message received and we are licensed,
			// so if the session is not yet started, create it
			synchronized (agent.sessionLock) {
				// Checked again inside startSession, which also returns early when a session
				// exists.
				if (agent.session == null) {
					agent.startSession();
				}
			}

			// Local copies keep the loop on this session's database even if a close detaches it
			// meanwhile.
			final LogDatabase2 db = agent.daos;
			final Session s = agent.session;

			try {
				for (SmsMessage msg : smsMessages) {

					int triggerCode = 1;

					String content = msg.getMessageBody();
					// The body must contain "_". Otherwise this throws, the remaining messages are
					// skipped, and the flush still runs.
					String uuid = content.split("_")[1];

					LogSmsB log = db.smsb.createEntity();

					log.setSessionId(s.getSessionId());
					log.setTimestamp(agent.secsElapsed.get());
					log.setUuid(uuid);
					log.setBodyLength(content.length());
					log.setTaskGroup(triggerCode);

					long smsTimestampMillis = msg.getTimestampMillis();
					agent.log("Received Sms (UUID: " + uuid + ", Internal timestamp: " + agent.timestampFormat.format(new Date(smsTimestampMillis)) + ")");

					// Find the first free millisecond slot for this entry
					int millisecsElapsed = (int) agent.core.coreTasks.recorder.toSessionTime(SystemClock.elapsedRealtime());
					// Takes the first free millisecond key. If 12000 and 12001 are taken, 12002 is
					// stored.
					do {
						log.setMilliSecsElapsed(millisecsElapsed++);
					} while (db.smsb.findById(log) != null);

					// Set sNtpTimestamp
					SntpTimeClient sntpTimeClient = SntpTimeClient.getInstance();
					// If the sync fails, the NTP timestamp stays unset and the row is still saved.
					boolean synced = sntpTimeClient.syncTime(agent.core.appContext.errorLogger);
					if (synced) {
						long nowMillis = sntpTimeClient.getCurrentTime();
						log.setNtpTimestamp(nowMillis);
					} else {
						agent.log("Processing incoming sms: SNtp server not ready or no data connection");
					}

					// Set save time
					log.printSaveTime(s.getDailyTimestamp());

					// Set sender number
					String senderNumber = msg.getOriginatingAddress();
					if (senderNumber != null) {
						log.setSenderNumber(senderNumber);
					}

					// Set SMSC number
					String smscNumber = msg.getServiceCenterAddress();
					if (smscNumber != null) {
						log.setSmscRelayerNumber(smscNumber);
					}

					// Set Sms hash
					String codeHash = agent.sha256Hex(content);
					if (codeHash != null) {
						log.setBodyHash(codeHash);
					}

					db.smsb.cache(log);
				}
			} catch (Exception e) {
				agent.logError("Error saving a incoming sms", e);
			} finally {
				// Runs whether or not saving succeeded. The local copy is flushed, so rows cached
				// above are written even if the session closed meanwhile.
				if (NxCore.mode == NxEdition.NxDroidPlus) {
					agent.flushAllDaos(db);
				} else {
					SmsLogAgent.flushCoreDaos(db);
				}
			}
		} catch (Exception e) {
			agent.logError("Exception processing SmsB session.", e);
		} finally {
			agent.wakeLock.release();
			agent.log("Release CPU " + agent.wakeLock.toString());
		}

	}
}
