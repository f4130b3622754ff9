package ch.dorlevan.nxdroid.core.subscribers;

import ch.dorlevan.event.AsyncDispatcher;
import ch.dorlevan.event.Settings2;
import ch.dorlevan.log.Logger;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportEvent;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportTask;

/**
 * Notify listeners of new report event creation
 *
 */
public class ReportSubscriber extends AsyncDispatcher{

    public static enum ReportMessage {MSG_NEW_JOB_LIST ,
                                        MSG_NEW_CALL_LIST,
                                        MSG_NEW_FEEDBACK_LIST,
                                        MSG_NEW_EVENT_REPORT,
                                        MSG_NEW_TASK_REPORT};

    public ReportSubscriber(Logger log) {
        super(log);
    }

    public interface Listener {
        public void onJobListChanged();
        public void onCallListChanged();
        public void onFeedbackListChanged();
        public void onEventReport(ReportEvent report);

        public void onTaskReport(ReportTask report);
    }

    @Override
    public final void dispatch(Object listener, Settings2 event) {
        Listener l = (ReportSubscriber.Listener) listener;
        try {
            if (event.key == ReportMessage.MSG_NEW_JOB_LIST) {
                l.onJobListChanged();
            } else if (event.key == ReportMessage.MSG_NEW_CALL_LIST) {
                l.onCallListChanged();
            } else if (event.key == ReportMessage.MSG_NEW_FEEDBACK_LIST) {
                l.onFeedbackListChanged();
            } else if (event.key == ReportMessage.MSG_NEW_EVENT_REPORT) {
                // The payload is read under "event_report" or "task_report"; a value of another
                // type throws ClassCastException, which is swallowed.
                l.onEventReport((ReportEvent)event.get("event_report"));
            } else if (event.key == ReportMessage.MSG_NEW_TASK_REPORT) {
                l.onTaskReport((ReportTask) event.get("task_report"));
            }
        } catch (Exception e) {
        }
    }
}
