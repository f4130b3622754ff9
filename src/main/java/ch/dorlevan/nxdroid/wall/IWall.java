/*
 * Declares the wall's public operations. Requests for cards, card types and disabled status, and
 * card removal and restore, each pass an IWallCardDelegate; enabling or disabling card types,
 * settings, the app killer list and the mock flag take none.
 */
package ch.dorlevan.nxdroid.wall;

import ch.dorlevan.nxdroid.wall.logic.CardCategory;
import ch.dorlevan.nxdroid.wall.logic.CardType;

import java.util.List;

/**
 * public interface to the wall
 *
 */

public interface IWall {
	void setCardDelegate(IWallCardDelegate delegate);
	void requestCards(IWallCardDelegate delegate);
	void requestCard(int cardId, IWallCardDelegate delegate);
	void requestCardTypes(IWallCardDelegate delegate);
	void requestAllCardsDisabledStatus(IWallCardDelegate delegate);
	void requestCardTypesByCategory(CardCategory category, IWallCardDelegate delegate);
	void enableCardTypes(List<CardType> cardTypes);
	void disableCardTypes(List<CardType> cardTypes);
	void removeCard(int cardId, IWallCardDelegate delegate);
	void restoreCard(int cardId, IWallCardDelegate delegate);
	Settings settings();
	List<String> getAppKillers();
	boolean isMockEnabled();
}
