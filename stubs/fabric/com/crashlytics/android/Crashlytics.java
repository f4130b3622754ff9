// Stand-in for the Crashlytics kit (com.crashlytics.android, not served): no network; writes uncaught crashes to android.util.Log, then lets the previous handler run.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

	private static final String TAG = "Crashlytics";

	@Override
	protected void onInitialize(Context context) {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
			Log.e(TAG, "Uncaught exception in thread " + thread.getName(), throwable);
			if (previous != null) {
				previous.uncaughtException(thread, throwable);
			}
		});
		Log.i(TAG, "Crash reporting started for " + context.getPackageName());
	}
}
