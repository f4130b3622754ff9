/*
 * Places, ends and answers phone calls for automated jobs. answerCall tries hidden telephony
 * methods by reflection, then a simulated headset button sequence, then a root shell "service call
 * phone" command using transactionCode. At start-up a timer thread runs ServicePollTask, which
 * probes that shell command and may change transactionCode and serviceAvailable, so those fields
 * are shared across threads. The constructor skips the probe for one manufacturer on Lollipop and
 * later.
 */
package ch.dorlevan.nxdroid.core.jobs.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import ch.dorlevan.util.ProcessUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public final class TelephonyController {

	/**
	 * Written by the constructor and the poll thread and read by answerCall, hence volatile. The
	 * poll may replace it with 7.
	 */
	volatile int transactionCode = 6;

	private Context context;
	private Timer timer;
	private boolean stopped = false;
	private boolean started = false;
	volatile boolean serviceAvailable = true;

	public TelephonyController(Context context) {
		this.context = context;

		// For this manufacturer string on Lollipop or later, the code is fixed at 5 and no poll is
		// scheduled.
		if (android.os.Build.MANUFACTURER != null
				&& android.os.Build.MANUFACTURER.equalsIgnoreCase("motorola")
				&& android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			stopped = true;
			transactionCode = 5;
		}

		if (!stopped) {
			timer = new Timer();
			// Probes immediately, then once per second until ServicePollTask cancels the timer.
			timer.schedule(new ServicePollTask(), 0, 1000);
		}
	}

	public final synchronized void dial(String number) {
		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ number));
			// The flag lets the call start from a context that is not an activity. Any failure to
			// start it is dropped silently.
			callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(callIntent);
		} catch (Exception e) {
		}
	}

	public final synchronized boolean endCall2() {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			Class<?> c = Class.forName(telephonyManager.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			// ITelephony's call methods are not in the SDK stubs, so they are looked up on the object.
			Object telephonyService = m.invoke(telephonyManager);

			// Returns the hidden endCall result; any reflection failure or missing method yields
			// false instead of an exception.
			return (Boolean) telephonyService.getClass().getMethod("endCall").invoke(telephonyService);
		} catch (NoSuchMethodError e) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public final synchronized boolean answerCall() {
		try {

			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			Class<?> c = Class.forName(telephonyManager.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			Object telephonyService = m.invoke(telephonyManager);
			telephonyService.getClass().getMethod("silenceRinger").invoke(telephonyService);
			telephonyService.getClass().getMethod("answerRingingCall").invoke(telephonyService);

			return true;

		} catch (NoSuchMethodError | Exception e) {

			// fallback: simulate a headset button press to answer the call

			try {
				// Fallback sequence: announce a headset with state 1, send hook key down and up as
				// ordered broadcasts, then announce state 0. True here means the broadcasts went
				// out, not that the call was answered.
				Intent headSetUnPluggedintent = new Intent(
						Intent.ACTION_HEADSET_PLUG);
				headSetUnPluggedintent
						.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
				headSetUnPluggedintent.putExtra("state", 1);
				headSetUnPluggedintent.putExtra("name", "Headset");
				context.sendOrderedBroadcast(headSetUnPluggedintent, null);

				Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
				KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_HEADSETHOOK);
				downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
				context.sendOrderedBroadcast(downIntent,
						"android.permission.CALL_PRIVILEGED");

				Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
				KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_HEADSETHOOK);
				upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
				context.sendOrderedBroadcast(upIntent,
						"android.permission.CALL_PRIVILEGED");

				Intent headSetPluggedintent = new Intent(
						Intent.ACTION_HEADSET_PLUG);
				headSetPluggedintent
						.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
				headSetPluggedintent.putExtra("state", 0);
				headSetPluggedintent.putExtra("name", "Headset");
				context.sendOrderedBroadcast(headSetPluggedintent, null);

				return true;
			} catch (Exception e1) {
				try {

					/*
					 * Call the phone service through a root shell.
					 */

					Process process = Runtime.getRuntime().exec("su");
					DataOutputStream os = new DataOutputStream(
							process.getOutputStream());

					os.writeBytes("service call phone " + transactionCode
							+ "\n");
					os.writeBytes("exit\n");
					os.flush();

					// serviceAvailable turns false once a probe has completed. From then on, this
					// passes 5000 to ProcessUtils.waitFor before returning.
					if (!serviceAvailable) {
						ProcessUtils.waitFor(process, 5000);
					}
					return true;
				} catch (Exception e2) {
					return false;
				}
			}

		}
	}

	private final class ServicePollTask extends TimerTask {
		private int pollCount = 0;

		@Override
		public final void run() {

			Process process = null;
			try {

				// pollCount counts started probes, including ones that throw. After five probes,
				// the sixth run cancels the timer. Reading any first line cancels it sooner.
				if (pollCount > 4) {
					timer.cancel();
					stopped = true;
				} else {

					pollCount++;
					process = Runtime.getRuntime().exec("su");
					DataOutputStream os = new DataOutputStream(
							process.getOutputStream());
					BufferedReader osRes = new BufferedReader(
							new InputStreamReader(process.getInputStream()));

					os.writeBytes("service call phone " + transactionCode
							+ "\n");
					os.writeBytes("exit\n");
					os.flush();
					os.close();

					String res = osRes.readLine();
					// A null first line keeps polling. The fixed expected reply keeps the current
					// code, and any other reply switches transactionCode to 7.
					if (res != null) {
						if (res.equals("ResultImmutable: Parcel(00000000    '....')")) {
							timer.cancel();
							stopped = true;
						} else {
							transactionCode = 7;
							timer.cancel();
							stopped = true;
						}
					}

					osRes.close();

					ProcessUtils.waitFor(process, 5000);
					serviceAvailable = false;
				}

			} catch (Exception e1) {
				// This path does not cancel the timer, so the next tick probes again until the
				// count limit.
				if (process != null) {
					process.destroy();
				}
			}
		}
	}

}
