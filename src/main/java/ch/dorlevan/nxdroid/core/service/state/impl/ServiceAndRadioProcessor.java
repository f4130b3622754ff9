/*
 * A four-state machine over whether the phone has service and whether its radio is on, starting
 * with both. Each buildEvents call reads the code from the given ServiceState, may move the state,
 * and returns the events for that step: exactly one, or two when both service and radio come back
 * at once. Calls are synchronized, so concurrent readings update the shared state one at a time,
 * and the events depend on the order readings arrive in. An unrecognised code throws a
 * RuntimeException.
 */
package ch.dorlevan.nxdroid.core.service.state.impl;

import android.telephony.ServiceState;

import ch.dorlevan.nxdroid.core.event.ServiceEvent;
import ch.dorlevan.nxdroid.core.event.ServiceState2;
import ch.dorlevan.nxdroid.core.service.state.ServiceStateProcessor;

import java.util.LinkedList;

public final class ServiceAndRadioProcessor extends ServiceStateProcessor {


    public ServiceAndRadioProcessor() {
        // The machine assumes service and radio at the start, so the first power-off reading moves
        // to NoRadio rather than NoServiceNoRadio.
        state = ServiceRadioState.ServiceAndRadio;
    }

    // 0 Normal operation condition,
    // phone is registered with an carrier network.
    // 1 Phone is not registered with any carrier network.
    // 2 Phone is registered but locked.
    // 3 Radio of Telephony is explicitly powered off.

    @Override
    public synchronized LinkedList<ServiceEvent> buildEvents(ServiceState serviceState, long time) {

        LinkedList<ServiceEvent> events = new LinkedList<ServiceEvent>();
        // ordinal of the state before the transition, leads every event message
        final String previousState = "" + state.ordinal();

        // The outer switch is the state before this reading and the inner one the incoming code.
        // The state is assigned before each event is built, so a message ends with the new
        // ordinal; swapping those two lines would repeat the old one. Example: ServiceAndRadio (0)
        // receiving STATE_POWER_OFF (3) becomes NoRadio (2), and the message joins 0, 3 and 2.
        switch (state) {

            case ServiceAndRadio:
                switch (serviceState.getState()) {

                    // Emergency-only never changes the state in any branch; it only reports
                    // EmergencyOnly.
                    case ServiceState.STATE_EMERGENCY_ONLY:

                        events.add(new ServiceEvent(time, ServiceState2.EmergencyOnly,
                                previousState + "" + ServiceState.STATE_EMERGENCY_ONLY + "" + state.ordinal()));

                        break;

                    // Already in service, so the reading is reported as RetrievedService but the
                    // state stays.
                    case ServiceState.STATE_IN_SERVICE:

                        events.add(new ServiceEvent(time, ServiceState2.RetrievedService,
                                previousState + "" + ServiceState.STATE_IN_SERVICE + "" + state.ordinal()));
                        break;

                    case ServiceState.STATE_POWER_OFF:

                        state = ServiceRadioState.NoRadio;

                        events.add(new ServiceEvent(time, ServiceState2.RadioPowerOff,
                                previousState + "" + ServiceState.STATE_POWER_OFF + "" + state.ordinal()));

                        break;

                    // Service is lost but the radio is kept.
                    case ServiceState.STATE_OUT_OF_SERVICE:

                        state = ServiceRadioState.NoService;

                        events.add(new ServiceEvent(time, ServiceState2.NoService,
                                previousState + "" + ServiceState.STATE_OUT_OF_SERVICE + "" + state.ordinal()));


                        break;

                    default:
                        // An unknown code aborts the call before the state changes, so no partial
                        // event list is returned.
                        throw new RuntimeException("Unknown Service State :" + serviceState.getState());
                }

                break;

            case NoService:

                switch (serviceState.getState()) {

                    case ServiceState.STATE_EMERGENCY_ONLY:

                        events.add(new ServiceEvent(time, ServiceState2.EmergencyOnly,
                                previousState + "" + ServiceState.STATE_EMERGENCY_ONLY + "" + state.ordinal()));

                        break;

                    // Service returns, so both conditions are restored and RetrievedService is
                    // reported.
                    case ServiceState.STATE_IN_SERVICE:

                        state = ServiceRadioState.ServiceAndRadio;

                        events.add(new ServiceEvent(time, ServiceState2.RetrievedService,
                                previousState + "" + ServiceState.STATE_IN_SERVICE + "" + state.ordinal()));

                        break;

                    // The radio goes off while service is already lost, giving the combined state.
                    case ServiceState.STATE_POWER_OFF:

                        state = ServiceRadioState.NoServiceNoRadio;

                        events.add(new ServiceEvent(time, ServiceState2.RadioPowerOff,
                                previousState + "" + ServiceState.STATE_POWER_OFF + "" + state.ordinal()));

                        break;

                    // A repeated out-of-service reading keeps NoService and still emits an event;
                    // repeats are not filtered out.
                    case ServiceState.STATE_OUT_OF_SERVICE:

                        state = ServiceRadioState.NoService;


                        events.add(new ServiceEvent(time, ServiceState2.NoService,
                                previousState + "" + ServiceState.STATE_OUT_OF_SERVICE + "" + state.ordinal()));

                        break;

                    default:
                        throw new RuntimeException("Unknown Service State: " + serviceState.getState());
                }


                break;

            case NoRadio:

                switch (serviceState.getState()) {

                    case ServiceState.STATE_EMERGENCY_ONLY:

                        events.add(new ServiceEvent(time, ServiceState2.EmergencyOnly,
                                previousState + "" + ServiceState.STATE_EMERGENCY_ONLY + "" + state.ordinal()));

                        break;

                    // Coming back into service from NoRadio is reported as RadioPowerOn, not
                    // RetrievedService, since service was never marked lost.
                    case ServiceState.STATE_IN_SERVICE:

                        state = ServiceRadioState.ServiceAndRadio;

                        events.add(new ServiceEvent(time, ServiceState2.RadioPowerOn,
                                previousState + "" + ServiceState.STATE_IN_SERVICE + "" + state.ordinal()));

                        break;


                    case ServiceState.STATE_POWER_OFF:

                        state = ServiceRadioState.NoRadio;

                        events.add(new ServiceEvent(time, ServiceState2.RadioPowerOff,
                                previousState + "" + ServiceState.STATE_POWER_OFF + "" + state.ordinal()));

                        break;


                    case ServiceState.STATE_OUT_OF_SERVICE:

                        // Out-of-service with the radio still off records both as missing.
                        state = ServiceRadioState.NoServiceNoRadio;

                        events.add(new ServiceEvent(time, ServiceState2.NoService,
                                previousState + "" + ServiceState.STATE_OUT_OF_SERVICE + "" + state.ordinal()));

                        break;

                    default:
                        throw new RuntimeException("Unknown Service State :" + serviceState.getState());

                }


                break;

            case NoServiceNoRadio:


                switch (serviceState.getState()) {

                    case ServiceState.STATE_EMERGENCY_ONLY:

                        events.add(new ServiceEvent(time, ServiceState2.EmergencyOnly,
                                previousState + "" + ServiceState.STATE_EMERGENCY_ONLY + "" + state.ordinal()));

                        break;

                    case ServiceState.STATE_IN_SERVICE:

                        state = ServiceRadioState.ServiceAndRadio;

                        // Both conditions recover at once, so RadioPowerOn is emitted first and
                        // RetrievedService follows, stamped one unit later so that the pair keeps
                        // distinct, ordered times; only the second carries the transition message.
                        events.add(new ServiceEvent(time, ServiceState2.RadioPowerOn,
                                ""));

                        events.add(new ServiceEvent(1 + time, ServiceState2.RetrievedService,
                                previousState + "" + ServiceState.STATE_IN_SERVICE + "" + state.ordinal()));

                        break;


                    case ServiceState.STATE_POWER_OFF:

                        // Power-off and out-of-service readings both leave this state as it is.
                        state = ServiceRadioState.NoServiceNoRadio;

                        events.add(new ServiceEvent(time, ServiceState2.RadioPowerOff,
                                previousState + "" + ServiceState.STATE_POWER_OFF + "" + state.ordinal()));

                        break;


                    case ServiceState.STATE_OUT_OF_SERVICE:

                        state = ServiceRadioState.NoServiceNoRadio;

                        events.add(new ServiceEvent(time, ServiceState2.NoService,
                                previousState + "" + ServiceState.STATE_OUT_OF_SERVICE + "" + state.ordinal()));

                        break;

                    default:
                        throw new RuntimeException("Unknown Service State :" + serviceState.getState());

                }
                break;
            default:
                // All four states have cases, so this fires only if the enum gains a constant
                // without one.
                throw new RuntimeException("Unknown Service State :" + state);
        }

        // A fresh list is built on each call, so callers may keep or change it without affecting
        // the processor.
        return events;

    }
}
