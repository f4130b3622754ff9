/*
 * Creates speed test suggestion cards, which have no data row of their own, so deleting one needs
 * no extra work here.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;

/**
 * 
 * Logic for card related data
 *
 */
public final class SpeedTestSuggestionDBLogic extends CardDBLogic
{

    public SpeedTestSuggestionDBLogic(MainDBLogic mainLogic, Delegate delegate)
    {
        super(mainLogic, delegate);
    }


    /**
     * No data table exists for this type, so there is nothing to remove beyond the card row.
     */
    @Override
    public final void deleteCard(int cardId)
    {
        // card has no data entity - do nothing
    }


    public final Integer createSpeedTestSuggestion()
    {
        Integer result;
        // The lock is the same MainDBLogic monitor that other creators use, although only the card
        // row is written here.
        synchronized (mainLogic)
        {
            // create card
            result = mainLogic.createCard(CardType.SuggestSpeedTest, System.currentTimeMillis());
        }

        // A hidden type returns -1, and no listener is called.
        if (result >= 0)
        {
            delegate.onCardAdded(result);
        }
        return result;
    }


}
