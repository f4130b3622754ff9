package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.CardEntity;

import java.util.List;

/**
 * 
 * Logic for card related data
 *
 */
public class SpeedTestSuggestion4gDBLogic extends CardDBLogic
{

    public SpeedTestSuggestion4gDBLogic(MainDBLogic mainLogic, Delegate delegate)
    {
        super(mainLogic, delegate);
    }


    /**
     * Card row deletion happens in MainDBLogic; there is nothing of this type's own to remove.
     */
    @Override
    public final void deleteCard(int cardId)
    {
        // card has no data entity - do nothing
    }


    public final Integer createSpeedTestSuggestion4g()
    {
        Integer result;
        // Clearing and creating under one lock keeps other creators locking mainLogic from adding
        // a 4G suggestion in between.
        synchronized (mainLogic)
        {
            // clear older cards
            clearSpeedTestSuggestions4g();
            // create card
            result = mainLogic.createCard(CardType.SuggestSpeedTest4G, System.currentTimeMillis());
        }

        if (result >= 0)
        {
            delegate.onCardAdded(result);
        }
        return result;
    }


    /**
     * Deletes card rows only. When the type is hidden, findCardsByType returns nothing, so nothing
     * is cleared.
     */
    public final void clearSpeedTestSuggestions4g()
    {
        List<CardEntity> cards = mainLogic.findCardsByType(CardType.SuggestSpeedTest4G);
        for (CardEntity card : cards)
        {
            // delete 4g speed test suggestions
            mainLogic.deleteCard(card);
        }
    }


    /**
     * Covers both the 3G and 4G suggestions. Hidden types contribute no cards, and the loops do
     * not stop early.
     */
    public final boolean hasVisibleSpeedTestSuggestion()
    {
        boolean hasVisibleSuggestion = false;

        List<CardEntity> cards = mainLogic.findCardsByType(CardType.SuggestSpeedTest);
        for (CardEntity card : cards)
        {
            // check for a visible 3g speed test suggestion
            if (card.getVisible())
            {
                hasVisibleSuggestion = true;
            }
        }

        cards = mainLogic.findCardsByType(CardType.SuggestSpeedTest4G);
        for (CardEntity card : cards)
        {
            // check for a visible 4g speed test suggestion
            if (card.getVisible())
            {
                hasVisibleSuggestion = true;
            }
        }

        return hasVisibleSuggestion;
    }


}
