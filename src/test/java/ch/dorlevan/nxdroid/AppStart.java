package ch.dorlevan.nxdroid;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import bo.com.viva.velocimetro.R;
import ch.dorlevan.nxdroid.app.MainActivity;
import ch.dorlevan.nxdroid.app.NxDroidApp;
import ch.dorlevan.nxdroid.app.PermissionsActivity;
import ch.dorlevan.nxdroid.app.SplashActivity;
import ch.dorlevan.nxdroid.app.Wizard;
import ch.dorlevan.nxdroid.core.NxConfig;
import stub.server.MeasurementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: plays the host's part. It launches the manifest's launcher activity as the
 * system would, creates each activity and service that the app itself starts, acts as the user on
 * the first-run screens (accepts the EULA, grants the permissions asked for) and prints what each
 * screen shows. The app reaches the measurement server's stand-in on this machine.
 * Run: mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	private static final String[] PERMISSIONS = { "android.permission.READ_PHONE_STATE",
			"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
			"android.permission.READ_SMS", "android.permission.SEND_SMS", "android.permission.POST_NOTIFICATIONS" };

	@Test
	public void start() throws Exception {
		MeasurementServer server = new MeasurementServer(8089, 0).start();
		System.out.println("Measurement server stand-in at " + server.baseUrl());
		NxConfig.ServerEndPoint = server.serverEndPoint();
		NxConfig.AppKillersJSONUrl = server.taskKillersUrl();
		NxConfig.ConfigCodeLookupUrl = server.configCodeLookupUrl();
		NxConfig.InternetCheckUrl = server.baseUrl() + "/";
		try {
			Application app = RuntimeEnvironment.getApplication();
			ShadowApplication host = shadowOf(app);
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			if (launch == null) {
				launch = new Intent(app, SplashActivity.class);
			}
			List<Object> running = new ArrayList<Object>();
			Intent next = launch;
			for (int step = 0; step < 12 && next != null; step++) {
				if (next.getComponent() == null) {
					// an intent for another app (a browser, the system settings): the host's part ends there
					System.out.println("--- intent for another app: " + next);
					next = host.getNextStartedActivity();
					continue;
				}
				Activity activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
				running.add(activity);
				settle(host, running);
				if (activity instanceof MainActivity) {
					// the engine initializes in the background; the wall shows once it reports back
					NxDroidApp nxApp = (NxDroidApp) app;
					for (long end = System.currentTimeMillis() + 60000; !nxApp.initialized.get() && System.currentTimeMillis() < end;) {
						settle(host, running);
					}
					grantAsked(activity, host);
					settle(host, running);
				}
				show(activity);
				userStep(activity, host);
				settle(host, running);
				next = host.getNextStartedActivity();
			}
		} finally {
			server.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	/** Creates the services that the app started and lets the main thread run what was posted. */
	@SuppressWarnings("unchecked")
	private static void settle(ShadowApplication host, List<Object> running) throws Exception {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent service = host.getNextStartedService();
			if (service == null) {
				continue;
			}
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
			System.out.println("--- service started: " + cls.getSimpleName());
			running.add(Robolectric.buildService(cls, service).create().startCommand(0, 1).get());
		}
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What a user does on the first-run screens. */
	private static void userStep(Activity activity, ShadowApplication host) {
		if (activity instanceof Wizard) {
			System.out.println("> accept the EULA");
			activity.findViewById(R.id.wizard_button).performClick();
		} else if (activity instanceof PermissionsActivity) {
			System.out.println("> grant the permissions");
			activity.findViewById(R.id.permission_ok_button).performClick();
			grantAsked(activity, host);
		}
	}

	/** The system's permission dialog: the user allows what the activity asked for. */
	private static void grantAsked(Activity activity, ShadowApplication host) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		host.grantPermissions(PERMISSIONS);
		if (request != null) {
			System.out.println("> allow " + java.util.Arrays.toString(request.requestedPermissions));
			int[] granted = new int[request.requestedPermissions.length];
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		}
	}

	private static void show(Activity activity) {
		System.out.println();
		System.out.println("=== " + activity.getClass().getSimpleName()
				+ (activity.getTitle() != null ? ": " + activity.getTitle() : ""));
		print(activity.getWindow().getDecorView(), 1);
	}

	private static void print(View view, int depth) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				String kind = view instanceof Button ? "[" + text.toString().trim() + "]" : text.toString().trim();
				System.out.println(indent(depth) + kind.replace("\n", " / "));
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), depth + 1);
			}
		}
	}

	private static String indent(int depth) {
		StringBuilder bld = new StringBuilder();
		for (int i = 0; i < Math.min(depth, 12); i++) {
			bld.append(' ');
		}
		return bld.toString();
	}
}
