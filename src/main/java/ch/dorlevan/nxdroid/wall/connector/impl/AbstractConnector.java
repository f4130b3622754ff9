/*
 * Base for connectors that turn monitored events into CardEvents: each subclass calls dispatch,
 * which hands the event to the EventSink given at construction.
 */
package ch.dorlevan.nxdroid.wall.connector.impl;

import ch.dorlevan.nxdroid.wall.connector.TrafficMonitor;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;

public abstract class AbstractConnector implements TrafficMonitor {
    private final EventSink sink;

    public interface EventSink {
        void deliver(CardEvent event);
    }

	public AbstractConnector(final EventSink sink) {
        this.sink = sink;
	}

	public final void dispatch(final CardEvent event) {
        this.sink.deliver(event);
	}
}
