package ch.dorlevan.nxdroid.app.wall;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.app.MainActivity;
import ch.dorlevan.nxdroid.app.wall.highlights.HighlightItem;
import ch.dorlevan.nxdroid.wall.IWallCardDelegate;
import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.report.CardItem;
import ch.dorlevan.nxdroid.wall.report.CardTypeItem;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The wall on the main screen next to the wall engine that feeds it: readings handed to the
 * engine's card agent (as its connectors do), the cards the engine lists and the cards the wall
 * shows.
 */
public final class WallScreen {

	private final EngineRun running;
	private final MainActivity main;

	public WallScreen(EngineRun running, MainActivity main) {
		this.running = running;
		this.main = main;
	}

	/** A reading of 80 MB free of 4 GB, as the storage monitor reports it. */
	public static void lowStorage() {
		Bundle data = new Bundle();
		data.putLong("FREE_STORAGE", 81920);
		data.putLong("TOTAL_STORAGE", 4096000);
		WallManager.getInstance().logicManager.deliver(new CardEvent(EventType.LowStorage, data));
	}

	/** The battery fell from 90% to 40% in 90 minutes. */
	public static void batteryDrainage() {
		Bundle data = new Bundle();
		data.putInt("INIT_BATTERY_LEVEL", 90);
		data.putInt("FINAL_BATTERY_LEVEL", 40);
		data.putInt("DRAINAGE_PERIOD", 5400);
		WallManager.getInstance().logicManager.deliver(new CardEvent(EventType.BatteryDrainage, data));
	}

	public RecyclerView list() {
		return (RecyclerView) main.findViewById(R.id.wall_recyclerView);
	}

	/** The cards on the wall, below the highlight. */
	public List<CardItem> shownCards() {
		CardAdapter adapter = (CardAdapter) list().getAdapter();
		List<CardItem> cards = new ArrayList<CardItem>();
		synchronized (adapter.lock) {
			for (CardItem item : adapter.cardItems) {
				if (!(item instanceof HighlightItem)) {
					cards.add(item);
				}
			}
		}
		return cards;
	}

	/**
	 * Waits until the wall shows what the engine holds, with a card of the given type on top (the
	 * engine made it last).
	 */
	public void awaitNewest(final CardType type) throws Exception {
		running.waitFor("the newest card on the wall: " + type, () -> {
			if (list() == null || list().getAdapter() == null) {
				return false;
			}
			List<CardItem> shown = shownCards();
			return !shown.isEmpty() && shown.get(0).getType() == type && ids(shown).equals(ids(engineCards()));
		});
	}

	public RecyclerView.ViewHolder holderAt(int position) throws Exception {
		list().scrollToPosition(position);
		running.runFor(100);
		RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
		assertNotNull("a view for list position " + position, holder);
		return holder;
	}

	public String title(int position) throws Exception {
		return ((TextView) holderAt(position).itemView.findViewById(R.id.card_title)).getText().toString();
	}

	/** The visible cards as the engine lists them. */
	public static List<CardItem> engineCards() throws InterruptedException {
		final List<CardItem> cards = new ArrayList<CardItem>();
		final CountDownLatch done = new CountDownLatch(1);
		WallManager.getInstance().requestCards(new Answers() {
			@Override
			public void onCards(List<CardItem> list) {
				cards.addAll(list);
				done.countDown();
			}
		});
		assertTrue(done.await(EngineRun.WAIT_MS, TimeUnit.MILLISECONDS));
		return cards;
	}

	public static List<Integer> ids(List<CardItem> cards) {
		List<Integer> ids = new ArrayList<Integer>();
		for (CardItem card : cards) {
			ids.add(card.getId());
		}
		return ids;
	}

	/** Answers of the wall engine; a subclass takes the ones it asks for. */
	public abstract static class Answers implements IWallCardDelegate {
		@Override
		public void onCards(List<CardItem> cards) {
		}

		@Override
		public void onCard(CardItem card) {
		}

		@Override
		public void onCardTypes(List<CardTypeItem> cardTypes) {
		}

		@Override
		public void onCardTypesByCategory(List<CardTypeItem> cardTypes) {
		}

		@Override
		public void onAllCardsDisabledStatus(boolean allDisabled) {
		}

		@Override
		public void onRemovedCard(int cardId, boolean animate) {
		}

		@Override
		public void onRestoredCard(int cardId, boolean animate) {
		}

		@Override
		public void onEraseCard(int cardId) {
		}

		@Override
		public void onNewCardItem(int cardId) {
		}
	}
}
