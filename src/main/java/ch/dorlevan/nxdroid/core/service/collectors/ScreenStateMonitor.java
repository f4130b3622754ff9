/*
 * Tracks whether the screen is on through the static NxCore.dozeActive flag, using a broadcast
 * receiver registered for screen-on and screen-off intents at construction. The receiver seeds the
 * flag from PowerManager when it is created. On each matching broadcast it sets the flag, calls
 * NxCore.updateActiveState() and records an async event in the cache manager. reportScreenState()
 * copies the current flag into the buffer store.
 */
package ch.dorlevan.nxdroid.core.service.collectors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.profiling.event.EventFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public final class ScreenStateMonitor {
	public NxCore core;
    private ScheduledExecutorService executor;
	public ScreenReceiver screenReceiver;
    
    public ScreenStateMonitor() {
    	core = NxCore.getInstance();
    	executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {

			@Override
			public Thread newThread(Runnable runnable) {
				return new Thread(runnable);
			}
    	});
    	
		// Creating the receiver sets dozeActive from the live screen state, so the flag is valid
		// before any broadcast arrives.
		screenReceiver = new ScreenReceiver(core.context);
		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		core.context.registerReceiver(screenReceiver, screenFilter);
    }

    public void reportScreenState() {
                
    	try {            
            core.bufferStore.setTracked(NxCore.dozeActive);
        } catch (Exception ex) {
        	// A failure while logging is swallowed, so reportScreenState() never throws to its
        	// caller.
        	try {
        		core.appContext.errorLogger.log(ex);
        	} catch (Exception ex2) {}
        }
    	
    }

    //============( SCREEN ON/OFF BROADCAST RECEIVER )===========================
    
    public final class ScreenReceiver extends BroadcastReceiver { 

    	public ScreenReceiver(Context context) {
    		NxCore.dozeActive = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
			NxCore.updateActiveState();
		}
    	
		@Override 
        public void onReceive(Context context, Intent intent) { 
        	// newState starts from the current flag. An action that matches neither branch leaves
        	// activeStateChanged false, so no event is recorded.
        	boolean newState = NxCore.dozeActive;
        	boolean activeStateChanged = false;
        	NxCore core = NxCore.getInstance();
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {            	
            	NxCore.dozeActive = true;   
            	// The log line is skipped while the core or its app context is null.
            	if (core != null && core.appContext != null) {
        			NxCore.getInstance().appContext.errorLogger.log(">>> SCREEN ON");
        		}
                NxCore.updateActiveState();
                activeStateChanged = true;
                newState = true;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) { 
            	NxCore.dozeActive = false;
            	if (core != null && core.appContext != null) {
	                NxCore.getInstance().appContext.errorLogger.log(">>> SCREEN OFF");
            	}
                NxCore.updateActiveState();
                activeStateChanged = true;
                newState = false;
            }
            
            // Exactly one event is recorded per matching broadcast, and only when a cache manager
            // exists. Its boolean is the new screen state.
            if(activeStateChanged && NxCore.getInstance().cacheManager != null) {
            	NxCore.getInstance().cacheManager.recordEvent(EventFactory.asyncEvent(newState, "SCREEN ON", 99, "main", null));
            }           
            
        } 
        
    }

}
