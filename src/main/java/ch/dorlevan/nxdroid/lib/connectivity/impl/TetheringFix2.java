/*
 * Opens the system tethering settings screen for the user. executeFix posts the launch to the
 * handler's thread, then waits in result.awaitValue for that task to finish. The only value ever
 * set is false, and an interrupted wait also returns false.
 */
package ch.dorlevan.nxdroid.lib.connectivity.impl;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;

import ch.dorlevan.sync.BlockingValue;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.lib.connectivity.FixListener;

public final class TetheringFix2 extends Fix {

	BlockingValue<Boolean> result = new BlockingValue<Boolean>();

	TetheringFix2(FixListener listener, Handler handler) {
		super(listener, handler);
	}

	@Override
	public final void cancel() {
	}

	@Override
	protected final boolean executeFix() {

		final NxCore core = NxCore.getInstance();

		// Without a core instance there is no context to start an activity from, so the fix
		// returns false at once.
		if (core == null)
			return false;

		this.mHandler.post(new Runnable() {

			@Override
			public final void run() {
				try {

					Intent intent = new Intent(Intent.ACTION_MAIN, null);

					intent.addCategory(Intent.CATEGORY_LAUNCHER);

					ComponentName cn = new ComponentName(
							"com.android.settings",
							"com.android.settings.TetherSettings");

					intent.setComponent(cn);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					core.context.startActivity(intent);
				} catch (Exception e1) {

					// Falls back to the general wireless settings screen when the tether screen
					// can't be started; a second failure is ignored.
					try {

						Intent intent = new Intent(
								Settings.ACTION_WIRELESS_SETTINGS);

						intent.setFlags(intent.getFlags()
								| Intent.FLAG_ACTIVITY_NEW_TASK);

						core.context.startActivity(intent);
					} catch (Exception e2) {
					}
				}

				result.setValue(false);

			}

		});

		try {

			return this.result.awaitValue();

		} catch (InterruptedException e) {
		}

		return false;
	}
}
