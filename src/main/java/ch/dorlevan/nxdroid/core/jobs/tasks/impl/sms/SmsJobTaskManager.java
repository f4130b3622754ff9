package ch.dorlevan.nxdroid.core.jobs.tasks.impl.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.telephony.SmsManager;

import ch.dorlevan.nxdroid.core.jobs.JobExecutorAgent;
import ch.dorlevan.nxdroid.core.jobs.JobTask;
import ch.dorlevan.nxdroid.core.jobs.base.Message;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.SmsRepeatSpec;
import ch.dorlevan.nxdroid.core.jobs.tasks.base.range.Extent;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.RetryTask.RetryEvent;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.ItemsParams;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.TextParams;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.TextParamsSnapshot;
import ch.dorlevan.nxdroid.core.model.SmsStatus;
import ch.dorlevan.nxdroid.core.model.TaskStatus;
import ch.dorlevan.util.DateFormats;
import ch.dorlevan.util.SntpTimeClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Collects one TextParams per sent message, keyed by uuid, from two sources: SmsResultEvent from
 * the send task and SmsSentResult from the sent broadcast. It reports all items once every
 * expected message has a status.
 */
public final class SmsJobTaskManager extends JobTask {

	// fields
	private SimpleDateFormat dateFormat;
	/**
	 * One message per loop repetition. allSent needs at least this many entries before it can
	 * return true.
	 */
	private int expectedCount;
	private HashMap<String, TextParams> taskByUuid;
	private SmsBroadcastReceiver receiver;

	// ctors
	public SmsJobTaskManager(JobExecutorAgent logger) {

		// pass to base class
		super( logger );
		this.dateFormat = DateFormats.createFormat( "yy/MM/dd HH:mm:ss:SSS", Locale.US );
	}

	/**
	 * Expects the receiver registered in onStart. Android throws if the same receiver is
	 * unregistered twice, so this must run at most once per start.
	 */
	private void finish(TaskStatus result) {

		this.logger.context.unregisterReceiver( this.receiver );

		// Ok leaves statuses untouched. Timeout and UnknownError share the same fill-in status.
		switch (result) {
		case Timeout:
		case UnknownError:
			for (final String uuid : this.taskByUuid.keySet()) {

				final TextParams textParams = this.taskByUuid.get( uuid );

				// messages without a status never got a delivery report
				if (textParams.accessStatus == null) {
					textParams.setAccessStatus( SmsStatus.SmscDeliveryTimeout );
					textParams.setAccessTime( (Long) null );
				}
			}
			break;
		case CancelledUser:
			for (final String uuid : this.taskByUuid.keySet()) {

				final TextParams textParams = this.taskByUuid.get( uuid );

				// messages without a status were still waiting for a delivery report
				if (textParams.accessStatus == null) {
					textParams.setAccessStatus( SmsStatus.CancelledByUserWaitingSmscDelivery );
					textParams.setAccessTime( (Long) null );
				}
			}
			break;
		default:
			break;
		}

		// Items come out in HashMap order, not send order.
		final ItemsParams params = new ItemsParams();
		params.setItems( new ArrayList<TextParams>( this.taskByUuid.values() ) );
		params.setSpec( this.spec );
		route( params.snapshot() );

		// Results are routed before done is signalled.
		this.notifyDone();
	}

	// internal methods
	private static boolean allSent(HashMap<String, TextParams> sentMessages, int expectedCount) {

		// Too few entries means some repetitions have not reported yet. An entry with no accessStatus, or
		// with no uuid because only the broadcast has arrived, is still waiting for its second
		// report.
		if (sentMessages.size() >= expectedCount) {
			for (String uuid : sentMessages.keySet()) {
				if (sentMessages.get( uuid ).accessStatus == null || sentMessages.get( uuid ).uuid == null) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/********************************************************************
	 * inner types
	 ********************************************************************/

	public class SmsBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts aimed at this package and carrying a uuid are accepted. SmsSendTask
			// sets both on its intent.
			if (null == intent || !logger.context.getPackageName().equals( intent.getPackage() ) || !intent.hasExtra( "uuid" )) {
				return;
			}

			final SmsSentResult result = new SmsSentResult();
			result.uuid = intent.getStringExtra( "uuid" );
			// Same clock as the accessTime stamped just before sendTextMessage, so the two can be
			// subtracted.
			result.timestamp = SystemClock.elapsedRealtime();
			result.repetition = intent.getIntExtra( "repetition", -1 );

			// Only RESULT_OK and RADIO_OFF are told apart. The errorCode extra is read only for
			// other failures.
			switch (this.getResultCode()) {
			case Activity.RESULT_OK:
				result.status = SmsStatus.Ok;
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				result.status = SmsStatus.RadioOff;
				break;
			default:
				result.status = SmsStatus.GenericFailure;
				if (intent.hasExtra( "errorCode" ))
					result.errorCode = intent.getIntExtra( "errorCode", -1 );
				break;
			}

			// Handled in onAbort, which checks for SmsSentResult.
			postMessage( result );
		}

	}

	private final class SmsSentResult extends Message {

		// fields
		public String uuid;
		public SmsStatus status;
		public Long timestamp;
		public Integer errorCode;
		public Integer repetition;

	}

	public final class SmsStatusEvent extends Message {

		public SmsStatusEvent(Integer repetition, String format) {
			this.repetition = repetition;
			this.status = format;
		}

		// fields
		protected Integer repetition;
		protected String status;

		/**
		 * @return the repetition
		 */
		public final Integer getRepetition() {
			return this.repetition;
		}

		/**
		 * @return the status
		 */
		public final String getStatus() {
			return this.status;
		}

	}

	/********************************************************************
	 * JobTask overrides
	 ********************************************************************/
	@Override
	public final void handleTimeout(int repetition) {
		// nothing to do
	}

	/**
	 * The map is created before the receiver is registered, and the receiver before the loop is
	 * spawned, so no sent report can arrive unhandled.
	 */
	@Override
	public final void onStart() {

		// initialize data variables
		this.taskByUuid = new HashMap<String, TextParams>();

		// repetition loop params
		final LoopSpec loopSpec = (LoopSpec) ((SmsRepeatSpec) this.spec).wrappedSpec;
		this.expectedCount = loopSpec.repetitions;

		// set receiver
		this.receiver = new SmsBroadcastReceiver();
		// Must match the action SmsSendTask puts on its PendingIntent.
		this.logger.context.registerReceiver( this.receiver, new IntentFilter( "ch.dorlevan.nxdroid.sent_sms_a" ) );

		// sync time
		SntpTimeClient.getInstance().syncTime( logger.agent );

		// spawn loop
		spawnChild( loopSpec );

	}

	@Override
	public final void onShutdown() {
		// nothing to do
	}

	@Override
	public final void onActivate() {
		finish(TaskStatus.Timeout);
	}

	@Override
	public final void onResume() {
		finish(TaskStatus.Timeout);
	}

	@Override
	public final void onFlagChanged(boolean flag) {
		// true means the user cancelled; false is treated as an unknown error.
		if (flag)
			finish(TaskStatus.CancelledUser);
		else
			finish(TaskStatus.UnknownError);
	}

	/**
	 * Each uuid gets two reports, in either order. The first creates the entry with its
	 * elapsedRealtime stamp; the second turns accessTime into the absolute difference.
	 */
	@Override
	public final void onChildMessage(Message message) {

		if (message instanceof SmsResultEvent) {

			final TextParamsSnapshot snapshot = ((SmsResultEvent) message).message;
			final TextParams text = snapshot.duplicate();
			text.setDelay( this.expectedCount );

			if (!this.taskByUuid.containsKey( snapshot.uuid )) {
				this.taskByUuid.put( snapshot.uuid, text );

				// Nothing was sent, so no broadcast will follow and this entry is already
				// complete.
				if (text.accessStatus == SmsStatus.NoCoverage) {
					this.route( new SmsStatusEvent( snapshot.repetition, SmsStatus.NoCoverage.toString() ) );

					// if this is the last sms, finish task
					if (allSent( this.taskByUuid, this.expectedCount )) {
						this.finish(TaskStatus.Ok);
					}

				} else {
					this.route( new SmsStatusEvent( snapshot.repetition, SmsStatus.StartingSend.toString() ) );
				}

			} else {
				final TextParams first = this.taskByUuid.get( text.uuid );
				// The broadcast arrived first. For example, a send stamp of 1000 and a receipt
				// stamp of 1350 give 350 in either order.
				text.setAccessTime( Math.abs( text.accessTime - first.accessTime ) );

				// keep the status already received
				if (snapshot.accessStatus == null) {
					text.setAccessStatus( first.accessStatus );
				}

				// remove previous value
				this.taskByUuid.remove( first.uuid );

				// update value
				this.taskByUuid.put( text.uuid, text );
				this.route( new SmsStatusEvent( text.repetition, text.accessStatus.toString() ) );

				// if this is the last sms, finish task
				if (allSent( this.taskByUuid, this.expectedCount )) {
					this.finish(TaskStatus.Ok);
				}

			}

		} else if (message instanceof RetryEvent) {

			this.route( message );

			final int count = ((RetryEvent) message).attemptIndex;
			// Progress fraction, e.g. attempt 3 of 10 gives 0.3.
			this.route( new Extent( (float) count / (float) this.expectedCount ) );

		}
	}

	@Override
	public final void onChildDone() {
		// nothing to do
	}

	@Override
	public final void onChildStopped() {
		// nothing to do
	}

	@Override
	public final void onParentMessage(Message message) {
		// nothing to do
	}

	@Override
	public final void onAbort(Message message) {
		if (message instanceof SmsSentResult) {
			final SmsSentResult result = (SmsSentResult) message;

			// true when the send-side SmsResultEvent already created this entry.
			boolean allReadySent = false;
			TextParams textParams = this.taskByUuid.get( result.uuid );
			// The broadcast arrived first. Expiry holds the receipt time until the SmsResultEvent
			// supplies the send time.
			if (null == textParams) {
				textParams = new TextParams();
				textParams.setAccessTime( result.timestamp );
				textParams.setRetries( result.repetition );
				textParams.setInitTimestamp( System.currentTimeMillis() );
				this.taskByUuid.put( result.uuid, textParams );
			} else {
				allReadySent = true;
				textParams.setAccessTime( Math.abs( result.timestamp - textParams.accessTime ) );
			}

			// only set the status if none is known yet
			if (textParams.accessStatus == null) {
				textParams.setAccessStatus( result.status );
			}

			if (result.errorCode != null)
				textParams.setAccessibilityExtraErrorCode( result.errorCode );

			this.route( new SmsStatusEvent( textParams.repetition, textParams.accessStatus.toString() ) );

			// if this is the last sms, finish task
			if (allReadySent && allSent(this.taskByUuid, this.expectedCount)) {
				finish(TaskStatus.Ok);
			}

		}
	}

}
