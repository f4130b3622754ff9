/*
 * Report for a service event with no event-specific fields; the base constructor builds
 * everything.
 */
package ch.dorlevan.nxdroid.core.event;

public final class SimpleEventData extends EventReport2 {
    public SimpleEventData(ServiceEvent event, long elapsedSeconds, boolean includeRadioInfo) {
        super(event, elapsedSeconds, includeRadioInfo);
    }
}
