/*
 * Records user feedback as a session of its own. It opens a Feedback-triggered session, logs KPIs,
 * writes the feedback as a located event straight to the store, updates the session status, reads
 * the session back and closes it.
 */
package ch.dorlevan.nxdroid.core.export;

import android.os.SystemClock;

import ch.dorlevan.nxdroid.core.event.FeedbackEvent;
import ch.dorlevan.nxdroid.core.event.LocationEventData;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;

import java.util.LinkedList;
import java.util.List;

public abstract class FeedbackAgent extends PassiveSessionManager {

    public final Session sendFeedback(FeedbackEvent feedback) {
        this.openSession(JobTrigger.Feedback);

        // Update progress and ping time to mark processing
        try {
            // A KPI logging failure is swallowed, so the feedback is still stored.
            this.logKpis(1, true, false,
                    SystemClock.elapsedRealtime() / 1000);
        } catch (Exception e) {
            // ignore
        }

        LocationEventData e = new LocationEventData(feedback);

        // Write directly to the database
        List<LocationEventData> feedbackEvents = new LinkedList<>();
        feedbackEvents.add(e);
        this.recordLocatedEvents(feedbackEvents,
                daos.store.events,
                daos.store.locatedEvents,
                0);

        // Change state
        core.persistence.sessionManager.updateStatus(this.session);

        // Return the updated session
        Session session = core.persistenceStore.sessions.findById(this.session);
        // The session is read back before closing, so the returned object reflects its state
        // before closeSession runs.
        this.closeSession(1, false, true, false);

        return session;
    }
}
