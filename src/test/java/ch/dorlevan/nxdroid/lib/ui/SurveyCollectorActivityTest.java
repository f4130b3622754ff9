package ch.dorlevan.nxdroid.lib.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import bo.com.viva.velocimetro.R;
import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.app.MainActivity;
import ch.dorlevan.nxdroid.lib.remotenotifications.NxDroidMessagingService;

import com.google.firebase.messaging.RemoteMessage;
import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A survey pushed to the app becomes a card on the wall; its button opens the survey screen with
 * the card's survey hash, which shows the survey at that address and, once answered, tells the
 * app which card's survey was answered.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyCollectorActivityTest {

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void surveyScreenOpensWithTheHashOfTheSurveyCard() throws Exception {
		MainActivity main = run.openMain().get();
		run.awaitRegistered();
		NxDroidMessagingService messaging = Robolectric.buildService(NxDroidMessagingService.class).create().get();
		Map<String, String> push = new HashMap<String, String>();
		push.put("action", "survey");
		push.put("arguments", "{\"surveyCode\":\"Q7XK3PZ\"}");
		messaging.onMessageReceived(new RemoteMessage.Builder("velocimetro").setData(push).build());

		final ViewGroup wall = (ViewGroup) main.findViewById(R.id.wall_recyclerView);
		final String takeSurvey = run.app.getString(R.string.survey_card_button_text);
		final List<View> found = new ArrayList<View>();
		run.waitFor("the survey card is on the wall", new Callable<Boolean>() {
			public Boolean call() {
				found.clear();
				wall.findViewsWithText((ArrayList<View>) found, takeSurvey, View.FIND_VIEWS_WITH_TEXT);
				return !found.isEmpty();
			}
		});
		((Button) found.get(0)).performClick();
		Intent survey = shadowOf(run.app).getNextStartedActivity();
		assertEquals(SurveyCollectorActivity.class.getName(), survey.getComponent().getClassName());
		assertEquals("Q7XK3PZ", survey.getStringExtra("surveyHash"));
		int cardId = survey.getIntExtra("cardId", -1);
		assertTrue(cardId >= 0);

		SurveyCollectorActivity activity = run.open(survey);
		assertEquals(View.GONE, activity.findViewById(R.id.no_network_title).getVisibility());
		SMFeedbackFragment form = (SMFeedbackFragment) activity.getSupportFragmentManager().findFragmentByTag(SMFeedbackFragment.TAG);
		ViewGroup page = (ViewGroup) form.getView();
		assertEquals("https://www.surveymonkey.com/r/Q7XK3PZ", ((TextView) page.getChildAt(0)).getText().toString());
		WebView web = (WebView) page.getChildAt(1);
		assertEquals("https://www.surveymonkey.com/r/Q7XK3PZ", shadowOf(web).getLastLoadedUrl());

		// the survey's thank-you page: the app hears which card's survey was answered
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.surveymonkey.com/r/Q7XK3PZ/thanks?sm=1");
		Intent answered = null;
		for (Intent sent : shadowOf(run.app).getBroadcastIntents()) {
			if ("ch.dorlevan.nxdroid.app.SURVEY_SUCCESS".equals(sent.getAction())) {
				answered = sent;
			}
		}
		assertEquals(cardId, answered.getIntExtra("cardId", -1));
		assertEquals(run.app.getPackageName(), answered.getPackage());
		assertTrue(activity.isFinishing());
	}
}
