/*
 * Translates report events from the core's report subscriber into wall card events. onEventReport
 * maps each core event type code to a card EventType. It copies the fields that type needs into a
 * bundle, together with the timestamp. Unmapped codes and type 0 produce nothing. Task reports and
 * the call, feedback and job list callbacks are ignored.
 */
package ch.dorlevan.nxdroid.wall.connector.impl;

import android.os.Bundle;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.model.EventType;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportEvent;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportTask;
import ch.dorlevan.nxdroid.core.subscribers.ReportSubscriber;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;

public final class ReportConnector extends AbstractConnector implements ReportSubscriber.Listener {
	
	private NxCore core;

	public ReportConnector(EventSink sink, NxCore core) {
		super(sink);
		this.core = core;
	}
	
	@Override
	public void onTaskReport(ReportTask task) {
		
	}
	
	@Override
	public void onEventReport(ReportEvent event) {
		if(event == null) {
			return;
		}

		// Written fully qualified because the core's EventType is the imported one, used for the
		// switch constants.
		ch.dorlevan.nxdroid.wall.logic.EventType t;  
		Bundle params = null;
		
		// Type 0 is skipped before any parsing, so such events need no valid timestamp.
		if(event.getType() != 0) {
			params = new Bundle();
			// The timestamp string must parse as a decimal long, so "42" becomes 42L; anything
			// else throws NumberFormatException out of this listener.
			params.putLong("EVENT_TIMESTAMP", Long.parseLong(event.getTimestamp()));
			switch(event.getType()) {
			case EventType.DATA_PLAN_THRESHOLD:
				t = ch.dorlevan.nxdroid.wall.logic.EventType.DataPlanThreshold;
				params.putLong("DATA_CONSUMED", event.getDataConsumed());
				break;
			case EventType.DATA_PLAN_ALERT:
				t = ch.dorlevan.nxdroid.wall.logic.EventType.DataPlanAlert;
				params.putLong("DATA_CONSUMED", event.getDataConsumed());
				break;
			case EventType.LOW_STORAGE:
				t = ch.dorlevan.nxdroid.wall.logic.EventType.LowStorage;
				params.putLong("FREE_STORAGE", event.getFreeStorage());
				params.putLong("TOTAL_STORAGE", event.getTotalStorage());
				break;
			case EventType.BATTERY_DRAINAGE:
				t = ch.dorlevan.nxdroid.wall.logic.EventType.BatteryDrainage;
				params.putInt("INIT_BATTERY_LEVEL", event.getInitBattery());
				params.putInt("FINAL_BATTERY_LEVEL", event.getBatteryLevel());
				params.putInt("DRAINAGE_PERIOD", event.getDrainagePeriod());
				break;
			case EventType.CALL_FAIL:
				t = ch.dorlevan.nxdroid.wall.logic.EventType.CallFail;
				// Call failures and drops carry an empty REASON, while the PDP cases below copy
				// the cause and the foreground app from the event.
				params.putString("REASON", "");
				break;
			case EventType.CALL_DROP:
				t = ch.dorlevan.nxdroid.wall.logic.EventType.CallDrop;
				params.putString("REASON", "");
				break;
			case EventType.PDP_FAIL:
				t = ch.dorlevan.nxdroid.wall.logic.EventType.PDPFail;
				params.putString("REASON", event.getPdpCause());
				params.putString("FG_PROCESS", event.getUsedApp());
				break;
			case EventType.PDP_DROP:
				t = ch.dorlevan.nxdroid.wall.logic.EventType.PDPDrop;
				params.putString("REASON", event.getPdpCause());
				params.putString("FG_PROCESS", event.getUsedApp());
				break;
			// An unmapped code leaves t null, and the bundle built above is then discarded without
			// a dispatch.
			default:t=null;	
			}
			if(t != null) {
				CardEvent cardEvent = new CardEvent(t, params);
				dispatch(cardEvent);
			}
		}
	}

	@Override
	public void onCallListChanged() {
	}

	@Override
	public void onFeedbackListChanged() {
	}

	@Override
	public void onJobListChanged() {
	}

	@Override
	public void start() {
		core.subscribers.reportSubscriber.add(this);
	}

	@Override
	public void stop() {
		core.subscribers.reportSubscriber.remove(this);
	}

}
