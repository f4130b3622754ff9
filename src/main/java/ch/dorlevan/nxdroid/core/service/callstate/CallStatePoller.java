package ch.dorlevan.nxdroid.core.service.callstate;

import android.database.Cursor;
import android.net.Uri;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.service.tasks.calls.CallStateMachine;
import ch.dorlevan.nxdroid.core.util.ProviderMonitor.RetryCallback;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Poll the provider for call state data and update the call state machine with the retrieved data.
 *
 */
public final class CallStatePoller extends CallStateMachine {
	
	NxCore app = NxCore.getInstance();
    RetryCallback notifier;
    ScheduledThreadPoolExecutor poller;

    /**
     * Instantiates a new call state poller object.
     * @param authority The authority of the call state content provider.
     * @param notifier The monitor callback.
     */
	public CallStatePoller(final String authority, RetryCallback notifier)
	{
		super();
		
		// Save the notifier
		this.notifier = notifier;
		
		// Create a new thread for polling
		poller = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
			@Override
			public final Thread newThread(Runnable runnable) {
				return new Thread(runnable);
			}
		});
		Runnable doPopulate = new Runnable() {
			@Override
			public void run() {
				// Paired with the release at the end of run.
				app.cacheManager.beginEvent("SMSConsumerStateMachine");
				if (app.monitorStore.isProviderAvailable("callstate"))
				{
					Cursor cursor = null;
					try
					{
						String uri = "content://" + authority + "/callstate";
						Uri smsUri = Uri.parse(uri);
						cursor = app.context.getContentResolver().query(smsUri, null, null, null, null);
						// An empty cursor reports neither success nor failure to the monitor
						// store.
						if (cursor != null && cursor.moveToFirst())
						{
							do
							{
								// Column order matches the parameter order of updateSample:
								// timestamp, asu level, dbm, level, ecio, timing advance.
								Long timestamp = cursor.getLong(0);
								Integer asuLevelSignal = cursor.getInt(1);
								Integer dbmSignal = cursor.getInt(2);
								Integer levelSignal = cursor.getInt(3);
								Integer ecioSignal = cursor.getInt(4);
								Integer timingAdvanceSignal = cursor.getInt(5);

								// Once shutdown has begun, the remaining rows are still read but
								// no longer applied.
								if (!poller.isTerminating())
								{
									eventBuffer.updateSample(timestamp, asuLevelSignal, dbmSignal, levelSignal, ecioSignal, timingAdvanceSignal);
								}
							}
							while (cursor.moveToNext());
							app.monitorStore.resetFailureCount("callstate");
						}
						else if (cursor == null)
						{
							app.appContext.logger.log("Error when retrieving data from call provider");
							app.monitorStore.incrementFailureCount("callstate");
						}
					} catch (Exception ex) {
						app.appContext.logger.log(ex);
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
				else
					CallStatePoller.this.notifier.onRetry();
				app.cacheManager.endEvent("SMSConsumerStateMachine");
			}
		};
		
		// Execute the added task every 1 second
		poller.scheduleAtFixedRate(doPopulate, 0, 1000, TimeUnit.MILLISECONDS);
	}

    /**
     * Shut down the reader.
     */
    @Override
    public final void update()
    {
        // Lets a running poll finish, schedules no further runs, and does not wait.
        if (poller != null) {
        	poller.shutdown();
        }
    }
}
