package ch.dorlevan.nxdroid.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.lib.events.listener.InitializationListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NxInitializerTest {

	@Rule
	public final EngineRun run = new EngineRun();
	private final List<String> reported = new CopyOnWriteArrayList<String>();
	private final InitializationListener listener = new InitializationListener() {
		@Override
		public void onSuccessfulInitialization(NxDroid nxDroid) {
			reported.add("success");
		}

		@Override
		public void onFailedInitialization() {
			reported.add("failure");
		}
	};

	@Before
	public void setUp() throws Exception {
		// a build without an endpoint of its own: the user is asked for a configuration code
		NxConfig.ServerEndPoint = "";
	}

	@Test
	public void withoutAnEndpointTheConfigurationCodeIsAskedForAndRefused() throws Exception {
		// a context that cannot show the code dialog fails at once
		NxDroid.initialize(run.app, listener);
		assertEquals(Collections.singletonList("failure"), reported);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NxDroid.initialize(activity, listener);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		ViewGroup content = (ViewGroup) dialog.getWindow().getDecorView();
		EditText code = find(content, EditText.class, null);
		code.setText("4711");
		touch(find(content, TextView.class, "ok"));

		// the error line closes the dialog's layout
		ViewGroup layout = (ViewGroup) code.getParent();
		final TextView error = (TextView) layout.getChildAt(layout.getChildCount() - 1);
		run.waitFor("the error line", () -> error.getVisibility() == View.VISIBLE);
		assertEquals("The key is invalid", error.getText().toString());
		assertEquals(Collections.singletonList("4711"), run.server.refusedCodes());
		// nothing was configured or started, and the dialog stays until a code is accepted
		assertEquals(Collections.singletonList("failure"), reported);
		assertNull(run.host.getNextStartedService());
		assertFalse(run.app.getSharedPreferences("NxSettingsPrefs", Context.MODE_PRIVATE).contains("server_end_point"));
		assertTrue(dialog.isShowing());
	}

	/** The first view of the type (with the text, when one is given) below the root. */
	private static <T extends View> T find(View root, Class<T> type, String text) {
		if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A tap on the dialog's touch-driven button, which holds the label. */
	private static void touch(TextView label) {
		View button = (View) label.getParent();
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}
}
