/*
 * Builds names for per-session SQLite database files and absolute paths for packet-capture dump
 * files. Database names depend on the session's trigger and use the database row id, while dump
 * paths use the session id and sit in the app's private "dump" directory.
 */
package ch.dorlevan.nxdroid.core.util;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;

import java.io.File;

public final class SessionFiles {

    public static String l3DumpFileName(Session s) {
        // Calls on a null session throw NullPointerException here, unlike sessionFileName.
        return l3DumpPath(s.getInstallId(), s.getSessionId());
    }

    public static String ipDumpFileName(Session s) {
        return ipDumpPath(s.getInstallId(), s.getSessionId());
    }

    public static String sessionFileName(Session s) {
        if (s == null) throw new IllegalStateException();
        // Manual, scheduled and one-button sessions share the job prefix, for example install
        // "abc" with row 7 gives "job_abc_7.sqlite".
        if (s.getSessionTrigger() == JobTrigger.Manual || s.getSessionTrigger() == JobTrigger.Scheduled || s.getSessionTrigger() == JobTrigger.Onebutton) {
            return jobDbName(s.getInstallId(), s.getDbId());
        } else if (s.getSessionTrigger() == JobTrigger.Sms) {
            return smsDbName(s.getInstallId(), s.getDbId());
        } else {
            // Any other trigger, including a null one, falls back to the qoe prefix.
            return qoeDbName(s.getInstallId(), s.getDbId());
        }

    }

    public static String jobDbName(String installId, int rowId) {
        return "job_" + installId + "_" + rowId + ".sqlite";
    }

    public static String smsDbName(String installId, int rowId) {
        return "smsB_" + installId + "_" + rowId + ".sqlite";
    }

    public static String qoeDbName(String installId, int rowId) {
        return "qoe_" + installId + "_" + rowId + ".sqlite";
    }

    public static String l3DumpPath(String installId, int sessionId) {
        // Context.getDir creates the directory if it is missing; mode 0 is private, and install
        // "abc" with session 12 gives ".../dump/abc_12.l3.pcap".
        return NxCore.getInstance().context.getDir("dump", 0).getAbsolutePath() + File.separator + installId + "_" + sessionId + ".l3.pcap";
    }

    public static String ipDumpPath(String installId, int sessionId) {
        return NxCore.getInstance().context.getDir("dump", 0).getAbsolutePath() + File.separator + installId + "_" + sessionId + ".ip.pcap";
    }

}
