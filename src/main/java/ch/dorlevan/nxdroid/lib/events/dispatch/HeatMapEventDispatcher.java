/*
 * Relays heat-map load start and end callbacks to each HeatMapListener as events without extras,
 * delivered on the base class's single worker thread in the order they were posted.
 */
package ch.dorlevan.nxdroid.lib.events.dispatch;

import ch.dorlevan.nxdroid.core.subscribers.ServerHeatMapsSubscriber;
import ch.dorlevan.nxdroid.lib.events.Event;
import ch.dorlevan.nxdroid.lib.events.EventDispatcher;
import ch.dorlevan.nxdroid.lib.events.Listener;
import ch.dorlevan.nxdroid.lib.events.listener.HeatMapListener;

public final class HeatMapEventDispatcher extends EventDispatcher implements ServerHeatMapsSubscriber.Listener {

	enum HeatMapEventType {
		MSG_HEATMAP_LOAD_START, MSG_HEATMAP_LOAD_END
	};

	@Override
	public final void onLoadStart() {
		Event event = new Event(HeatMapEventType.MSG_HEATMAP_LOAD_START);
		subscribe(event);
	}

	@Override
	public final void dispatch(Listener listener, Event event) {
		final HeatMapListener heatMapListener = (HeatMapListener) listener;
		// A listener of another type fails the cast above and, through subscribe's catch, stops
		// delivery of that event to later listeners.
		if (event.type == HeatMapEventType.MSG_HEATMAP_LOAD_START) {
			heatMapListener.onLoadStart();
		} else if (event.type == HeatMapEventType.MSG_HEATMAP_LOAD_END) {
			heatMapListener.onLoadEnd();
		}
	}

	@Override
	public final void onLoadEnd() {
		Event event = new Event(HeatMapEventType.MSG_HEATMAP_LOAD_END);
		subscribe(event);
	}
}
