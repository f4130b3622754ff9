/*
 * Removes a finished session's stored data. For sessions whose trigger is not Passive, Feedback or
 * Sms, it first deletes the matching report-session row and every report-task row found for the
 * same install id and session id. It then deletes the session database file and the IP and L3 dump
 * files, and finally asks the session manager to delete the session. Database errors during the
 * report cleanup are logged and swallowed. A file that exists but cannot be removed throws
 * instead, so the session deletion is not reached.
 */
package ch.dorlevan.nxdroid.core.export;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportSession;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportTask;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.util.SessionFiles;
import ch.dorlevan.util.Strings;

import java.io.File;
import java.util.List;

public final class SessionCleaner {

	/**
	 * Taken from the singleton when the cleaner is constructed.
	 */
	public NxCore core = NxCore.getInstance();
	public int batchSize = 50;

	public void cleanSession(Session session) {
		// Passive, Feedback and Sms sessions skip the report cleanup and go straight to file
		// removal.
		if (session.getSessionTrigger() != JobTrigger.Passive
				&& session.getSessionTrigger() != JobTrigger.Feedback
				&& session.getSessionTrigger() != JobTrigger.Sms) {
			try {
				// This entity only carries the install id and session id for deleteById; it is
				// discarded afterwards.
				ReportSession reportSession = core.persistenceStore.reportSessions
						.createEntity();
				reportSession.setInstallId(session.getInstallId());
				reportSession.setSessionId(session.getSessionId());

				synchronized (core.persistenceStore) {
					core.persistenceStore.reportSessions
							.deleteById(reportSession);
				}

				core.persistenceStore.reportSessions.discard(reportSession);
			} catch (Exception ex) {
				core.appContext.errorLogger.log(ex);
			}

			try {
				// The lookup and the per-task deletes run under one store lock, so other users of
				// the store cannot change the task list between the find and the deletes.
				synchronized (core.persistenceStore) {
					ReportTask filter = core.persistenceStore.reportTasks
							.createEntity();
					filter.setInstallId(session.getInstallId());
					filter.setSessionId(session.getSessionId());

					List<ReportTask> tasks = null;
					tasks = core.persistenceStore.reportTasks
							.findReferences(filter);
					core.appContext.errorLogger
							.log("Task list to delete: " + tasks.size());

					for (ReportTask task : tasks) {
						core.persistenceStore.reportTasks.deleteById(task);
						core.persistenceStore.reportTasks.discard(task);
					}
					core.persistenceStore.reportTasks.discard(filter);
				}
			} catch (Exception ex) {
				core.appContext.errorLogger.log(ex);
			}
		}

		deleteFile(core.context.getDatabasePath(SessionFiles
				.sessionFileName(session)));
		deleteFile(new File(SessionFiles.ipDumpFileName(session)));
		deleteFile(new File(SessionFiles.l3DumpFileName(session)));

		core.persistence.sessionManager.deleteSession(session);
	}

	/**
	 * A missing file is logged and is not an error. A failed delete, or a file that still exists
	 * after delete returned true, throws a RuntimeException that is not caught in cleanSession.
	 */
	public void deleteFile(File file) {
		if (file.exists()) {
			if (!file.delete()) {
				throw new RuntimeException(
						Strings.format("Could not delete file <%s>",
								file.getAbsolutePath()));
			}

			if (file.exists()) {
				throw new RuntimeException(
						Strings.format(
								"File <%s> still exists after a succesful? deletion",
								file.getAbsolutePath()));
			}
		} else {
			core.appContext.errorLogger.log(Strings.format(
					"File does not exists: %s", file.getAbsoluteFile()));
		}
	}

}
