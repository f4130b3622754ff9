/*
 * Base for processors that keep a ServiceRadioState, null until a subclass sets it, and turn each
 * ServiceState reading into timestamped ServiceEvents.
 */
package ch.dorlevan.nxdroid.core.service.state;

import android.telephony.ServiceState;

import ch.dorlevan.nxdroid.core.event.ServiceEvent;

import java.util.LinkedList;

public abstract class ServiceStateProcessor {

    public enum ServiceRadioState {
        ServiceAndRadio, NoService, NoRadio, NoServiceNoRadio,
    }

    protected ServiceRadioState state = null;

    public abstract LinkedList<ServiceEvent> buildEvents(ServiceState serviceState, long time);

}
