package ch.dorlevan.nxdroid.app;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.EngineRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The application hears the service's permissions broadcast: while the phone permission is
 * missing it opens the permissions screen, once until the user has been through that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NxDroidAppTest {

	@Rule
	public final EngineRun running = new EngineRun();

	@Test
	public void permissionsBroadcastWithoutPhoneStateOpensPermissionsScreenOnce() throws Exception {
		NxDroidApp app = running.app;
		running.host.denyPermissions("android.permission.READ_PHONE_STATE");
		app.initialized.set(true);
		// the engine starts its service; the service asks the app to check the permissions
		running.start();
		Intent opened = running.host.getNextStartedActivity();
		assertEquals(PermissionsActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertFalse("NxDroid is initialized again afterwards", app.initialized.get());

		// the service's next start broadcasts again: the screen is not opened a second time
		Intent again = new Intent("NxService.NXSERVICE_PERMISSIONS").setPackage(app.getPackageName());
		app.sendBroadcast(again);
		running.runFor(100);
		assertNull(running.host.getNextStartedActivity());

		// the user grants the permission on the screen and goes on to the main screen
		PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, opened).setup().get();
		permissions.findViewById(R.id.permission_ok_button).performClick();
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", running.host.getNextStartedActivity().getAction());
		running.host.grantPermissions("android.permission.READ_PHONE_STATE");
		permissions.onRequestPermissionsResult(0, new String[] { "android.permission.READ_PHONE_STATE" },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(MainActivity.class.getName(), running.host.getNextStartedActivity().getComponent().getClassName());

		// with the permission a broadcast opens nothing; once it is revoked the screen opens again
		app.sendBroadcast(again);
		running.runFor(100);
		assertNull(running.host.getNextStartedActivity());
		running.host.denyPermissions("android.permission.READ_PHONE_STATE");
		app.sendBroadcast(again);
		running.runFor(100);
		assertEquals(PermissionsActivity.class.getName(), running.host.getNextStartedActivity().getComponent().getClassName());
	}
}
