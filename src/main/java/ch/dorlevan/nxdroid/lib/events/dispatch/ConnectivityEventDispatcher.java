/*
 * Turns connectivity-test callbacks into Events for ConnectivityTestListener. Each callback tags
 * an Event with a local type, stores its payload (converted by TypeConverter or wrapped in a
 * ConnectivityTaskReport) and queues it with subscribe. On the worker thread, dispatch picks the
 * listener method by type and casts the payload back. Start and network-change events share the
 * connTypeKey extra; TEST_ENDED carries none.
 */
package ch.dorlevan.nxdroid.lib.events.dispatch;

import android.os.Bundle;

import ch.dorlevan.nxdroid.core.connectivity.ConnectivityError;
import ch.dorlevan.nxdroid.core.connectivity.ConnectivityWarning;
import ch.dorlevan.nxdroid.core.model.ConnectivityType;
import ch.dorlevan.nxdroid.core.subscribers.ConnectivityTestSubscriber;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.events.Event;
import ch.dorlevan.nxdroid.lib.events.EventDispatcher;
import ch.dorlevan.nxdroid.lib.events.Listener;
import ch.dorlevan.nxdroid.lib.events.listener.ConnectivityTestListener;
import ch.dorlevan.nxdroid.lib.reports.ConnectivityTaskReport;
import ch.dorlevan.nxdroid.lib.util.TypeConverter;

import java.util.List;

public final class ConnectivityEventDispatcher extends EventDispatcher implements ConnectivityTestSubscriber.Listener {
	
	enum ConnectivityEventType {
		TEST_STARTED, TASK_STARTED, TASK_ENDED, NETWORK_STATUS_CHANGED, TEST_ENDED
	};
	
	@Override
	public final void onTestEnded() {
		Event event = new Event(ConnectivityEventType.TEST_ENDED);
		subscribe(event);
	}
	
	@Override
	public final void onTaskStarted(int connTaskTypeId) {
		Event event = new Event(ConnectivityEventType.TASK_STARTED);
		// The raw task id is converted here, so listeners receive a Types.ConnectivityTaskType and
		// never the int.
		event.putExtra("connTaskTypeKey",
				TypeConverter.toConnectivityTaskType(connTaskTypeId));
		subscribe(event);
	}
	
	@Override
	public final void onTaskEnded(int connTaskTypeId, List<ConnectivityWarning> warnings,
			List<ConnectivityError> errors, Bundle args) {
		Event event = new Event(ConnectivityEventType.TASK_ENDED);
		// The report takes errors before warnings, the reverse of this callback's parameter order.
		event.putExtra("reportKey", new ConnectivityTaskReport(connTaskTypeId, errors, warnings, args));
		subscribe(event);
	}
	
	@Override
	public final void onTestStarted(ConnectivityType connectivityTypeId) {
		Event event = new Event(ConnectivityEventType.TEST_STARTED);
		event.putExtra("connTypeKey",
				TypeConverter.toConnectivityType(connectivityTypeId));
		subscribe(event);
	}
	
	@Override
	public final void dispatch(Listener listener, Event event) {
		// Every registered listener must be a ConnectivityTestListener; a failed cast ends
		// delivery of this event to the rest, since subscribe's catch covers the whole loop.
		final ConnectivityTestListener connectivityTestListener = (ConnectivityTestListener) listener;
		// Types are compared by identity against the enum constants; an event of any other type
		// reaches no listener method.
		if (event.type == ConnectivityEventType.TEST_STARTED) {
			connectivityTestListener.onStart((Types.ConnectivityType) event
					.getExtra("connTypeKey"));
		} else if (event.type == ConnectivityEventType.TEST_ENDED) {
			connectivityTestListener.onEnd();
		} else if (event.type == ConnectivityEventType.TASK_STARTED) {
			connectivityTestListener.onTaskStart((Types.ConnectivityTaskType) event
					.getExtra("connTaskTypeKey"));
		} else if (event.type == ConnectivityEventType.TASK_ENDED) {
			connectivityTestListener.onTaskEnd((ConnectivityTaskReport) event
					.getExtra("reportKey"));
		} else if (event.type == ConnectivityEventType.NETWORK_STATUS_CHANGED) {
			connectivityTestListener
					.onNetworkConditionStatusChanged((Types.ConnectivityType) event
							.getExtra("connTypeKey"));
		}
		
	}

	@Override
	public final void onNetworkStatusChanged(
			ConnectivityType networkConditionType) {
		Event event = new Event(ConnectivityEventType.NETWORK_STATUS_CHANGED);
		// Converted the same way as in onTestStarted, because dispatch casts connTypeKey to
		// Types.ConnectivityType for both event types.
		event.putExtra("connTypeKey",
				TypeConverter.toConnectivityType(networkConditionType));
		subscribe(event);
		
	}
}
