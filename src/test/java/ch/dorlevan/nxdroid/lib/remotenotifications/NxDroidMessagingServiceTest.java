package ch.dorlevan.nxdroid.lib.remotenotifications;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.app.wall.WallScreen;
import ch.dorlevan.nxdroid.wall.IWall;
import ch.dorlevan.nxdroid.wall.IWallCardDelegate;
import ch.dorlevan.nxdroid.wall.report.CardItem;
import ch.dorlevan.nxdroid.wall.report.SurveyItem;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NxDroidMessagingServiceTest {

	@Rule
	public final EngineRun run = new EngineRun();
	private final List<Integer> newCards = new CopyOnWriteArrayList<Integer>();
	private final List<CardItem> cards = new CopyOnWriteArrayList<CardItem>();

	@Test
	public void aPushWithASurveyCodeBecomesASurveyCardOnTheWall() throws Exception {
		run.start();
		final IWall wall = NxDroid.sharedInstance().getWallAPI();
		final IWallCardDelegate delegate = new Delegate();
		wall.setCardDelegate(delegate);

		// a survey push without a code leaves the wall as it is
		push("survey", "{\"surveyCode\":\"\"}");
		push("survey", "{\"surveyCode\":\"S-4711\"}");
		run.waitFor("the survey card", () -> !newCards.isEmpty());
		wall.requestCard(newCards.get(0), delegate);
		run.waitFor("the card", () -> !cards.isEmpty());
		assertEquals("S-4711", ((SurveyItem) cards.get(0)).getSurveyHash());
		run.runFor(1000);
		assertEquals(1, newCards.size());
	}

	/** A data message as Firebase delivers it to the app's messaging service. */
	private void push(String action, String arguments) {
		Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
				.setClassName(run.app, NxDroidMessagingService.class.getName())
				.putExtra("action", action)
				.putExtra("arguments", arguments);
		Robolectric.buildService(NxDroidMessagingService.class, message).create().startCommand(0, 1).destroy();
	}

	private final class Delegate extends WallScreen.Answers {
		@Override
		public void onNewCardItem(int cardId) {
			newCards.add(cardId);
		}

		@Override
		public void onCard(CardItem card) {
			cards.add(card);
		}
	}
}
