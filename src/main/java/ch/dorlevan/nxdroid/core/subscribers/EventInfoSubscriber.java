package ch.dorlevan.nxdroid.core.subscribers;

/**
 * Channel for event information. Its listeners (the event processor) take their data from the
 * cache buckets; this subscriber only keeps them registered.
 */
public class EventInfoSubscriber extends Subscriber<EventInfoSubscriber.Listener> {

	public interface Listener {
	}

}
