/*
 * Runs card logics in response to events and on a timer, passing each non-null report from an
 * eligible card to the notification handler. When deliver is called, the event-driven cards in
 * cards are tested on the scheduler thread. The periodic cards in periodics run inside
 * PeriodicTask, which then arms one AlarmManager broadcast for the earliest next run. That
 * broadcast comes back through ScheduledReceiver, which calls runPeriodics on the single-thread
 * executor, so the cycle repeats. The agent reads both lists while holding lock.
 */
package ch.dorlevan.nxdroid.wall.logic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import ch.dorlevan.event.Settings2;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.connector.impl.AbstractConnector;
import ch.dorlevan.nxdroid.wall.logic.impl.TaskKillerInstalledCardLogic;
import ch.dorlevan.nxdroid.wall.notifications.CardReportHandler;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

public final class CardAgent implements AbstractConnector.EventSink
{
	WallManager.Services environment;
	CardReportHandler notifications;
	
	/**
	 * One worker thread for alarm-driven runs, so the broadcast's onReceive hands the work off and
	 * returns at once.
	 */
	Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r);
		}
	});
	
	/**
	 * Set in the field initializer, which runs before the constructor body, so registerReceiver
	 * and the PendingIntent built there can use it.
	 */
	Context context = NxCore.getInstance().context;
	
	public List<Triggered> cards;
	public List<PeriodicCard> periodics;
	
	/**
	 * Alarm intent
	 */
	PendingIntent alarmIntent;
	
	/**
	 * Runs every due periodic card and re-arms the alarm for the earliest next run; one instance
	 * is created in the constructor and reused by each runPeriodics call.
	 */
	private final class PeriodicTask extends TimerTask {
		@Override
		public final void run() {
			synchronized (lock) {
				String pendingLogics = "";
				long nextScheduleTime = Long.MAX_VALUE;
				
				for (final PeriodicCard periodic : periodics) {
					
					// For a card that has never run, getNextRunTime may itself call execute (see
					// PeriodicLogic), so this read can have side effects.
					long nrt = periodic.getNextRunTime();
					if (nrt <= environment.clock.currentTimeMillis()) {
						String.format("CardAgent: Running %s logic", periodic.getClass().getSimpleName());
						
						//run periodic logic execute method
						final CardLogic periodicLogic = (CardLogic) periodic;
						final CardLogic.ReportListener2 listener = new CardLogic.ReportListener2() {
							@Override
							public final void onReport(Bundle cardReport) {
								if (cardReport != null && periodicLogic.isEligible()) {
									final Settings2 settings = new Settings2(CardReportHandler.MessageType.MSG_NEW_CARD_REPORT);
									settings.put("card_report", cardReport);
									notifications.subscribe(settings);
								}
							}
						};
						// Timer runs pass no event; a report is forwarded only if the listener
						// gets a non-null bundle and the card is eligible at that moment.
						if (periodicLogic.meetsCriteria(null, RunSource.TIMER)) {
							periodicLogic.generateReport(listener);
						}else{
							String.format("CardLogic: the logic %s doesn't meet its criteria.", periodicLogic.getClass().getSimpleName());
						}
						
						// execute runs whether or not a report was generated, so the next
						// getNextRunTime reflects this run.
						periodic.execute();
						nrt = periodic.getNextRunTime();
						// A card that still reports a past time after running gets Long.MAX_VALUE,
						// which keeps it out of the alarm instead of making the alarm fire again
						// at once.
						if (nrt <= environment.clock.currentTimeMillis()) {
							String.format("CardAgent: [Warning] card %s scheduled to a past time!!!", periodic.getClass().getSimpleName());
							nrt = Long.MAX_VALUE;
						}
					}
					
					// Keeps the earliest time and the cards sharing it: for A at 1000, B at 1000
					// and C at 2000, pendingLogics ends as "A, B" and nextScheduleTime as 1000.
					if (nrt <= nextScheduleTime) {
						pendingLogics = nrt == nextScheduleTime ? pendingLogics + ", " + periodic.getClass().getSimpleName() : periodic.getClass().getSimpleName();
						nextScheduleTime = nrt;
					}
					
					String.format("CardAgent: Next execution for %s logic at %s", periodic.getClass().getSimpleName(), DateFormat.getDateTimeInstance().format(new Date(nrt)));
				}
				 
				//schedule alarm
				AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// The earlier alarm is cancelled first, so at most one stays pending; if no card
				// has a finite time, none is set.
				alarmMgr.cancel(alarmIntent);
				if (nextScheduleTime != Long.MAX_VALUE) {
					// The log line is skipped when the task-killer card is the only one due at
					// that time.
					if(!pendingLogics.equals(TaskKillerInstalledCardLogic.class.getSimpleName())){
						WallManager.log(String.format("CardAgent: Next scheduled alarm at %s (logics: %s)", DateFormat.getDateTimeInstance().format(new Date(nextScheduleTime)), pendingLogics));
					}
					// From KitKat on, set is inexact and may be deferred, so setExact is used; RTC
					// does not wake a sleeping device, so the alarm can still fire late.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
						alarmMgr.setExact(AlarmManager.RTC, nextScheduleTime, alarmIntent);
					} else {
						alarmMgr.set(AlarmManager.RTC, nextScheduleTime, alarmIntent);
					}
				}
			}
		}
	}
	
	private final class ScheduledReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			// Only the action built in the constructor is acted on; the work moves to executor so
			// onReceive returns quickly.
			if (intent.getAction().equals("com.swissmobilitysolutions.scheduledperiodiclogic")) {
				if (executor != null)
					executor.execute(new Runnable() {
						@Override
						public final void run() {
							runPeriodics();
						}
					});
			}
		}
	}
	
	private PeriodicTask periodicTask;
	public final ScheduledThreadPoolExecutor scheduler;
	
	/**
	 * Guards cards, periodics and each PeriodicTask run; Java monitors are reentrant, so
	 * runPeriodics can take it while deliver or PeriodicTask already holds it.
	 */
	public final Object lock = new Object();
	
	public static final class RunSource {
		public static final int EVENT = 1;
		public static final int TIMER = 2;
		
		private static final int[] VALUES = {RunSource.EVENT, RunSource.TIMER};
	
		protected RunSource() {
		}
	};
	
	/**
	 * Sets up the lists, scheduler, receiver and alarm intent only; no alarm is armed until
	 * runPeriodics first runs.
	 */
	public CardAgent(final WallManager.Services environment, final CardReportHandler notificationHandler) {
		this.environment = environment;
		notifications = notificationHandler;
		
		//create the card lists
		cards = new ArrayList<Triggered>();
		periodics = new ArrayList<PeriodicCard>();
		
		scheduler = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				return new Thread(r);
			}
		});
		periodicTask = new PeriodicTask();
		
		IntentFilter wakeAlarmIntentFilter = new IntentFilter();
		wakeAlarmIntentFilter.addAction("com.swissmobilitysolutions.scheduledperiodiclogic");

		ScheduledReceiver alarmReceiver = new ScheduledReceiver();
		context.registerReceiver(alarmReceiver, wakeAlarmIntentFilter);
		
		Intent alarmIntent = new Intent("com.swissmobilitysolutions.scheduledperiodiclogic");
		// Restricting the intent to this app's package keeps the broadcast from reaching other
		// apps.
		alarmIntent.setPackage(context.getPackageName());
		// FLAG_UPDATE_CURRENT reuses a matching PendingIntent for request code 1 and replaces its
		// extras rather than making a new one.
		this.alarmIntent = PendingIntent.getBroadcast(context, 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public final void runPeriodics() {
		synchronized (lock) {
			if (periodicTask != null) {
				periodicTask.run();
			}
		}
	}

	@Override
	public final void deliver(final CardEvent event) {
		//Check triggered logics
		scheduler.execute(new Runnable() {
			@Override
			public final void run() {
				//create a copy
				final List<Triggered> cardsCopy;
				synchronized (lock) {
					// The copy is taken under lock and then iterated under the agent's own
					// monitor, so changes to cards during the loop do not affect this pass.
					cardsCopy = new ArrayList<Triggered>(cards);
				}
				
				//check each triggered logic
				synchronized (CardAgent.this) {
					for (final Triggered logic : cardsCopy) {
						if (logic.isTriggeredBy(event.type)) {
							//run the triggered logic execute method
							final CardLogic triggeredLogic = (CardLogic) logic;
							final CardLogic.ReportListener2 listener = new CardLogic.ReportListener2() {
								@Override
								public final void onReport(Bundle cardReport) {
									if (cardReport != null) {
										if (triggeredLogic.isEligible()) {
											final Settings2 settings = new Settings2(CardReportHandler.MessageType.MSG_NEW_CARD_REPORT);
											settings.put("card_report", cardReport);
											notifications.subscribe(settings);
										}
									}
								}
							};
							if (triggeredLogic.meetsCriteria(event, RunSource.EVENT)) {
								triggeredLogic.generateReport(listener);
							}else{
								if(event != null){
									String.format("CardLogic: the logic %s doesn't meet its criteria. Event source (%s)", triggeredLogic.getClass().getSimpleName(),  event.getClass().getSimpleName());
								}else{
									String.format("CardLogic: the logic %s doesn't meet its criteria.", triggeredLogic.getClass().getSimpleName());
								}
							}
						}
					}
				}
			}
		});
		
		//Check datadriven periodic logics
		synchronized(lock){
			for (PeriodicCard periodic: periodics){
				// A periodic card listing this event type in getTriggers causes one full periodic
				// pass on the caller's thread; break stops after the first match because
				// runPeriodics already covers every card.
				if(periodic.getTriggers() != null && periodic.getTriggers().contains(event.type)){
					String.format("CardAgent: rescheduling periodics due to an InvalidateEvent (%s)", event.type);
					runPeriodics(); 
					break;
				}
			}
		}
	}
}
