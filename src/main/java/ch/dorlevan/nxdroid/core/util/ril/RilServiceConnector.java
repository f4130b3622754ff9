package ch.dorlevan.nxdroid.core.util.ril;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.service.NxRilService;

/** Connects to the Ril Support Service */
public final class RilServiceConnector {
    /** The Context of the Application */
    Context context;
    /** The NxCore instance */
    private NxCore core;

    /** The request mode of the last request */
    int requestMode;
    /** The Messenger of the service */
    Messenger serviceMessenger;

    /** Indicates if the NxRilService was found. Set to false when the service reports a failure */
    public boolean serviceDetected;
    /** Last attempt timestamp */
    private long lastAttemptTime;
    /** The minimum interval between requests in seconds */
    private final int minIntervalSeconds;

    /** The Messenger that receives the reply of the service */
    final Messenger replyMessenger;
    /** The connection to the service */
    ServiceConnection connection;

    /**
     * This must run on a thread with a Looper, because the ReplyHandler created below binds to the
     * calling thread's Looper. serviceDetected becomes true only when the app runs with
     * sharedUserId android.uid.system and declares NxRilService.
     */
    public RilServiceConnector(Context context) {
        // Initialize members
        this.core = NxCore.getInstance();
        this.serviceMessenger = null;
		this.serviceDetected = false;
		this.lastAttemptTime = 0;
		this.minIntervalSeconds = 30;
		this.replyMessenger = new Messenger(new ReplyHandler());
        this.connection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName serviceComponent, IBinder binder) {
                // Create the service Messenger
                serviceMessenger = new Messenger(binder);

                // Select the command
                Message message = null;
                // Request modes 1 and 2 both map to service command 1, and mode 3 maps to command
                // 2. Any other mode sends nothing, so no reply arrives to trigger the unbind.
                switch (requestMode) {
                    case 1: case 2:
                        // Enable / Re-enable
                        message = Message.obtain(null, 1);
                        break;
                    case 3:
                        // Disable
                        message = Message.obtain(null, 2);
                        break;
                }

                // Send the message if a command was selected
                if (message != null) {
                    try {
                        // Attach our handler to the message
                        message.replyTo = replyMessenger;
                        serviceMessenger.send(message);
                    } catch (RemoteException e) {
                        // Service failed
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Reset the service object
                serviceMessenger = null;
            }
        };

        // Initialize other members
        this.context = context;

        // Check if NxRilService is present
        try {
            PackageInfo selfInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_SERVICES);
            if (selfInfo.sharedUserId != null && selfInfo.sharedUserId.equals("android.uid.system")) {
                core.appContext.errorLogger.log("Detected sharedUserId");
            	if (selfInfo.services != null) {
            		for (ServiceInfo service : selfInfo.services) {
            			if (service.name.equals("ch.dorlevan.nxdroid.core.service.NxRilService")) {
            				this.serviceDetected = true;
                            core.appContext.errorLogger.log("Detected NxRilService");
            				break;
            			}
            		}
            	}
                if (!this.serviceDetected) {
                    core.appContext.errorLogger.log("Not detected NxRilService");
                }
            }
            else{
                core.appContext.errorLogger.log("Not detected sharedUserId");
            }
		} catch (PackageManager.NameNotFoundException e) {
            try {
                core.appContext.errorLogger.log("Error: Cannot obtain PackageInfo for " + core.context.getPackageName());
            }
            catch (Exception ex) {
                // Also cannot log, ignore
            }
		}
    }

    /**
     * Sends a request to the NxRilService to change the data state.
     * Requests within minIntervalSeconds of the last attempt are ignored.
     * @param mode The request mode:</br>(1) Enable </br>(2) Re-enable (sequential disable / enable)</br>(3) Disable
     */
    public final void requestState(int mode) {
        // Check for a false positive
        if (!this.serviceDetected) {return;}

        // Protection against frequent ril request. Use minIntervalSeconds
        {
            // Time is in seconds since boot. lastAttemptTime starts at 0, so requests in the first
            // 30 s after boot are dropped. Example: with a last attempt at 100 s, a request at 125
            // s gives delta 25 and is ignored, while one at 130 s passes.
            long currentTime = SystemClock.elapsedRealtime() / 1000L;
            long deltaTime = currentTime - this.lastAttemptTime;
            if (deltaTime < this.minIntervalSeconds) {return;}
            // The time is stamped before the mode is checked, so an unknown mode still uses up the
            // interval.
            this.lastAttemptTime = currentTime;
        }

        switch (mode) {
            case 1:
                // Enable
                Log.d("NxDroid", "Try to enable");
                break;
            case 2:
                // Re-enable
                Log.d("NxDroid", "Try to re-enable");
                break;
            case 3:
                // Disable
                Log.d("NxDroid", "Try to disable");
                break;
        }

        // Change request mode
        this.requestMode = mode;

        // Start the service, if necessary
        try {
            // requestMode must be set before binding, because onServiceConnected reads it to pick
            // the command.
            Intent serviceIntent = new Intent(context, NxRilService.class);
            // Every request binds anew, and the command is sent from onServiceConnected.
            this.context.bindService(serviceIntent, this.connection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception ex) {
            core.appContext.errorLogger.log(ex);
        }
    }

    /** Handles replies from NxRilService */
    final class ReplyHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            // Select the command to be executed
            int command = -1;
            // Only replies 0 and 1 count as commands. Anything else goes to the base Handler and
            // leaves the service bound.
            switch (msg.what) {
                case 0: case 1:
                    command = msg.what;
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }

            switch (command) {
                // Reply 0 clears serviceDetected, so every later requestState returns at once.
                case 0:
                    // RIL operation failed. Service and sharedUserId false positive
                    serviceDetected = false;
                	break;
                case 1:
                	break;
            }

            // Unbind the service if a command was selected
            if (command != -1) {context.unbindService(connection);}
        }
    }
}
