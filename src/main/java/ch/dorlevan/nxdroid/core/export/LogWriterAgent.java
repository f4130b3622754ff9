/*
 * Flushes every waiting session of the current client in turn, logging start and stop around the
 * work. The passive flush entry point is unsupported here.
 */
package ch.dorlevan.nxdroid.core.export;

import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;

public abstract class LogWriterAgent extends AbstractSessionFlusher {

    @Override
    public final void prepareFlush() {
        try {

            core.appContext.logger.log("Start active logWriterAgent");

            Client client = core.persistence.clientRegistry.getCurrentClient();
            // Without a client, or while registration is still pending, nothing is flushed.
            if (client == null || client.getStatus() == Client.Status.PendingRegister) {
                // Not registered
                core.appContext.logger.log("Client not registered");
            } else {

                Session session = core.persistence.sessionManager.findWaitingSession(client);
                // The loop ends only when findWaitingSession returns null, so each flush must
                // leave that session no longer waiting.
                while (session != null) {

                    this.flushSession(client, session);
                    // Mark as done
                    this.core.persistenceStore.sessions.cacheById(session, session);

                    // Continue while there are open sessions
                    session = core.persistence.sessionManager.findWaitingSession(client);
                }
            }

        } catch (Exception e) {
            // If logging the error itself fails, that failure is swallowed so the stop message is
            // still attempted.
            try {
                core.appContext.logger.log(e);
            } catch (Exception e2) {
                // ignore
            }
        }

        try {

            core.appContext.logger.log("Stop active logWriterAgent");

        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public final void finishFlush() {
        // Calling finishFlush on this class always throws.
        throw new IllegalStateException("Active logWriterAgent cannot write passive sessions");
    }
}
