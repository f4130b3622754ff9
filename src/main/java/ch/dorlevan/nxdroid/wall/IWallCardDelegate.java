package ch.dorlevan.nxdroid.wall;

import ch.dorlevan.nxdroid.wall.report.CardItem;
import ch.dorlevan.nxdroid.wall.report.CardTypeItem;

import java.util.List;

/**
 * Receives the answers of the wall. The request methods of IWall answer through the delegate they
 * are given, on a wall worker thread; onNewCardItem and onEraseCard go to the delegate set with
 * setCardDelegate when a card is created or purged.
 */
public interface IWallCardDelegate {
	/**
	 * All visible cards, newest first, answering requestCards.
	 */
	void onCards(List<CardItem> cards);

	/**
	 * One card, answering requestCard.
	 */
	void onCard(CardItem card);

	/**
	 * The card types shown in the settings, answering requestCardTypes.
	 */
	void onCardTypes(List<CardTypeItem> cardTypes);

	/**
	 * The card types of one category, answering requestCardTypesByCategory.
	 */
	void onCardTypesByCategory(List<CardTypeItem> cardTypes);

	/**
	 * True when no listed card type is enabled, answering requestAllCardsDisabledStatus.
	 */
	void onAllCardsDisabledStatus(boolean allDisabled);

	/**
	 * A card was dismissed by removeCard.
	 */
	void onRemovedCard(int cardId, boolean animate);

	/**
	 * A dismissed card was brought back by restoreCard.
	 */
	void onRestoredCard(int cardId, boolean animate);

	/**
	 * A card was deleted by the wall itself (purge or replacement).
	 */
	void onEraseCard(int cardId);

	/**
	 * A new card was stored; the item is fetched with requestCard.
	 */
	void onNewCardItem(int cardId);
}
