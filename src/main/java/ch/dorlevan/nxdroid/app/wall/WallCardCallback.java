/*
 * Receives wall card events: CardAdapter reports swiped or removed cards through onCardRemoved and
 * selected cards through onCardSelected.
 */
package ch.dorlevan.nxdroid.app.wall;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.report.CardItem;

/**
 * Callback for card events on the wall.
 */
public interface WallCardCallback {

    public void onCardTypeChanged(CardItem card, CardType newCardType);
    public void onCardRemoved(CardItem item);
    public void onCardSelected(CardItem item);
}
