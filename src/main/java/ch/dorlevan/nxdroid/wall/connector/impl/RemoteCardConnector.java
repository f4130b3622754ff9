/*
 * Bridges new_card broadcasts to NewSurvey card events. start wires this connector into a receiver
 * it owns and registers that receiver with the context. stop detaches and unregisters it, so calls
 * to start and stop must alternate.
 */
package ch.dorlevan.nxdroid.wall.connector.impl;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.EventType;

public final class RemoteCardConnector extends AbstractConnector implements RemoteCardBroadcastReceiver.CardListener {
	private Context context;
	private RemoteCardBroadcastReceiver cardReceiver;

	public RemoteCardConnector(final EventSink sink, Context context) {
		super(sink);
		this.context = context;
		this.cardReceiver = new RemoteCardBroadcastReceiver();
	}

	@Override
	public void onCardReceived(Bundle bundle) {
		// Only bundles with a SURVEY_CODE entry become events, and the whole extras bundle is
		// passed on as the event's parameters.
		if(bundle != null && bundle.containsKey("SURVEY_CODE")) {
			dispatch(new CardEvent(EventType.NewSurvey, bundle));
		}
	}

	@Override
	public void start() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("new_card");
		this.cardReceiver.listener = this;
		// From API 33, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this
		// receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(this.cardReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(this.cardReceiver, filter);
		}
	}

	@Override
	public void stop() {
		this.cardReceiver.listener = null;
		context.unregisterReceiver(this.cardReceiver);
	}

}
