package ch.dorlevan.nxdroid.core.service.connection;

import ch.dorlevan.nxdroid.core.event.GeneralEvent;
import ch.dorlevan.nxdroid.core.event.PdpEvent;

import java.util.LinkedList;

/**
 * Producers of PDP events and status updates. Callers stop production with stop().
 */
public abstract class ConnectionSource {
    abstract public LinkedList<PdpEvent> getConnections();
    abstract public LinkedList<GeneralEvent> getStatusUpdates();
    abstract public void stop();
}
