/*
 * Turns report callbacks from ReportSubscriber into typed Event objects and routes them back out
 * to ReportListener implementations. Each callback builds an Event tagged with a
 * ReportMessageType, attaches a converted report under a string key where there is one, and passes
 * it to the inherited subscribe. dispatch reads the tag and calls the matching listener method.
 * For event and task reports it pulls the extra back out under the same key, so the keys written
 * in the callbacks and read in dispatch must stay identical.
 */
package ch.dorlevan.nxdroid.lib.events.dispatch;

import ch.dorlevan.nxdroid.core.persistence.entities.ReportEvent;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportTask;
import ch.dorlevan.nxdroid.core.subscribers.ReportSubscriber;
import ch.dorlevan.nxdroid.lib.events.Event;
import ch.dorlevan.nxdroid.lib.events.EventDispatcher;
import ch.dorlevan.nxdroid.lib.events.Listener;
import ch.dorlevan.nxdroid.lib.events.listener.ReportListener;
import ch.dorlevan.nxdroid.lib.reports.EventReport;
import ch.dorlevan.nxdroid.lib.reports.ReportFactory;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;

public final class ReportEventRelay extends EventDispatcher implements ReportSubscriber.Listener
{

	enum ReportMessageType
	{
		MSG_LOG_AGENT_NEW_REPORT,
		MSG_LOG_AGENT_NEW_FEEDBACK,
		MSG_LOG_AGENT_NEW_CALL,
		MSG_NEW_EVENT_REPORT,
		MSG_LOG_AGENT_NEW_TASK_REPORT
	}

	@Override
	public final void onEventReport(ReportEvent event)
	{
		Event msg = new Event(ReportMessageType.MSG_NEW_EVENT_REPORT);
		// The stored value is the EventReport built from the persistence entity, not the entity
		// itself, and dispatch casts it back to EventReport.
		msg.putExtra("eventReportKey", ReportFactory.createEventReport(event));
		subscribe(msg);
	}

	@Override
	public final void onTaskReport(ReportTask task)
	{
		Event msg = new Event(ReportMessageType.MSG_LOG_AGENT_NEW_TASK_REPORT);
		msg.putExtra("taskReportKey", ReportFactory.createTaskReport(task));
		subscribe(msg);
	}

	@Override
	public final void dispatch(Listener listener, Event msg)
	{
		// Every listener reaching this relay must be a ReportListener; any other type fails here
		// with a ClassCastException.
		ReportListener reportListener = (ReportListener)listener;

		if (msg.type == ReportMessageType.MSG_LOG_AGENT_NEW_REPORT)
		{
			reportListener.onLogAgentJobReport();
		}
		else if (msg.type == ReportMessageType.MSG_LOG_AGENT_NEW_FEEDBACK)
		{
			reportListener.onLogAgentFeedbackReport();
		}
		else if (msg.type == ReportMessageType.MSG_LOG_AGENT_NEW_CALL)
		{
			reportListener.onLogAgentCallReport();
		}
		else if (msg.type == ReportMessageType.MSG_NEW_EVENT_REPORT)
		{
			reportListener.onEventReport((EventReport)msg.getExtra("eventReportKey"));
		}
		else if (msg.type == ReportMessageType.MSG_LOG_AGENT_NEW_TASK_REPORT)
		{
			reportListener.onNewTaskReport((TaskReport)msg.getExtra("taskReportKey"));
		}
	}

	@Override
	public final void onJobListChanged()
	{
		subscribe(new Event(ReportMessageType.MSG_LOG_AGENT_NEW_REPORT));
	}

	@Override
	public final void onCallListChanged()
	{
		subscribe(new Event(ReportMessageType.MSG_LOG_AGENT_NEW_CALL));
	}

	@Override
	public final void onFeedbackListChanged()
	{
		subscribe(new Event(ReportMessageType.MSG_LOG_AGENT_NEW_FEEDBACK));
	}
}
