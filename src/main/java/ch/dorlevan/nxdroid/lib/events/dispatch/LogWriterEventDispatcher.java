/*
 * Forwards log-writer start and end callbacks to each LogWriterAgentListener through the base
 * dispatcher's queue, so listeners hear them on the worker thread and in posting order.
 */
package ch.dorlevan.nxdroid.lib.events.dispatch;

import ch.dorlevan.nxdroid.core.subscribers.LogWriterAgentSubscriber;
import ch.dorlevan.nxdroid.lib.events.Event;
import ch.dorlevan.nxdroid.lib.events.EventDispatcher;
import ch.dorlevan.nxdroid.lib.events.Listener;
import ch.dorlevan.nxdroid.lib.events.listener.LogWriterAgentListener;

public final class LogWriterEventDispatcher extends EventDispatcher implements LogWriterAgentSubscriber.Listener {
	
	enum LogWriterEventType {
		MSG_LOG_WRITER_STARTED, MSG_LOG_WRITER_ENDED
	}
	
	@Override
	public final void dispatch(Listener listener, Event event) {
		// The cast assumes every registered listener is a LogWriterAgentListener; events carry no
		// extras, only the type that picks the method.
		final LogWriterAgentListener logWriterAgentListener = (LogWriterAgentListener) listener;
		if (event.type == LogWriterEventType.MSG_LOG_WRITER_STARTED) {
			logWriterAgentListener.onLogWritingAgentStarted();
		}
		else if (event.type == LogWriterEventType.MSG_LOG_WRITER_ENDED) {
			logWriterAgentListener.onLogWritingAgentEnded();
		}
	}
	
	@Override
	public final void onLogWriterStarted() {
		Event event = new Event(LogWriterEventType.MSG_LOG_WRITER_STARTED);
		subscribe(event);
	}
	
	@Override
	public final void onLogWriterEnded() {
		Event event = new Event(LogWriterEventType.MSG_LOG_WRITER_ENDED);
		subscribe(event);
	}
}
