package ch.dorlevan.nxdroid.core.subscribers;

import ch.dorlevan.event.AsyncDispatcher;
import ch.dorlevan.event.Settings2;
import ch.dorlevan.log.Logger;
import ch.dorlevan.nxdroid.core.model.JobTrigger;

/**
 * Relays the start and end of log sessions (Settings2 bundles posted by JobLogAgent, carrying the
 * session trigger under "param_cyle_report" and the outcome under "param_success").
 */
public class LogAgentSubscriber extends AsyncDispatcher<LogAgentSubscriber.LogAgentListener> {

	public static enum LogAgentMessage {
		MSG_SESSION_START,
		MSG_SESSION_END,
	}

	public interface LogAgentListener {
		/** A log session for this trigger was opened (enabled = it opened successfully). */
		public void onTriggerChanged(JobTrigger trigger, boolean enabled);
		/** The log session for this trigger ended. */
		public void onTriggerFired(JobTrigger trigger);
	}

	public LogAgentSubscriber(Logger logger) {
		super(logger);
	}

	@Override
	public final void dispatch(LogAgentListener listener, Settings2 message) {
		final JobTrigger trigger = (JobTrigger) message.get("param_cyle_report");
		if (message.key == LogAgentMessage.MSG_SESSION_START) {
			listener.onTriggerChanged(trigger, Boolean.TRUE.equals(message.get("param_success")));
		} else if (message.key == LogAgentMessage.MSG_SESSION_END) {
			listener.onTriggerFired(trigger);
		}
	}

}
