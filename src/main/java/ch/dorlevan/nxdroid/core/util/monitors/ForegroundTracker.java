/*
 * Tracks whether any of the app's activities is in the foreground through activity lifecycle
 * callbacks. It delays the switch to background by pauseDelayMs, so moving between activities,
 * which pauses one and then resumes another, never clears inForeground.
 */
package ch.dorlevan.nxdroid.core.util.monitors;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
	/**
	 * Field initializers run before this body, so handler and listeners exist before registration.
	 * Without an Application context nothing registers and inForeground stays false.
	 */
	public ForegroundTracker(final Context context) {
		Context appContext = context.getApplicationContext();
		if (appContext instanceof Application) {
			((Application) appContext).registerActivityLifecycleCallbacks(this);
		}
	}
	public final long pauseDelayMs = 500;
	private Runnable pendingPause;
	/**
	 * A Handler created this way posts to the constructing thread's Looper.
	 */
	private Handler handler = new Handler();
	private boolean paused = true;
	public boolean inForeground = false;
	private List<Object> listeners = new ArrayList<Object>();

	@Override public final void onActivityPaused(Activity activity) {
		paused = true;

		// Example: activity A pauses at 0 ms and B resumes at 100 ms. The resume removes this
		// runnable and inForeground stays true. With no resume within 500 ms, the runnable clears
		// it.
		handler.postDelayed(pendingPause = new Runnable() {
			@Override
			public final void run() {
				// paused is re-checked because a resume may have happened after posting.
				if (inForeground && paused) {
					inForeground = false;
					for (Object l : listeners) {
					}
				}
			}
		}, pauseDelayMs);
	}

	@Override public final void onActivityResumed(Activity activity) {
		paused = false;
		// Captured before the update, so the transition from background is detected once.
		boolean wasBackground = !inForeground;
		inForeground = true;
		if (pendingPause != null) {
			handler.removeCallbacks(pendingPause);
		}

		if (wasBackground) {
			for (Object l : listeners) {
			}
		}
	}

	@Override public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

	@Override public final void onActivityStarted(Activity activity) {}

	@Override public final void onActivityStopped(Activity activity) {}

	@Override public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

	@Override public final void onActivityDestroyed(Activity activity) { }
}
