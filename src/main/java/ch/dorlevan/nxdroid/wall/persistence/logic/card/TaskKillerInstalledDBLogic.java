/*
 * Creates task-killer cards, which carry no data row, so loading one returns the base card row
 * from MainDBLogic.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.CardEntity;

/**
 * 
 * Logic for card related data
 *
 */
public class TaskKillerInstalledDBLogic extends CardDBLogic
{

    public TaskKillerInstalledDBLogic(MainDBLogic mainLogic, Delegate delegate)
    {
        super(mainLogic, delegate);
    }


    /**
     * No type-specific data exists, so this does nothing.
     */
    @Override
    public final void deleteCard(int cardId)
    {
        // card has no data entity - do nothing
    }


    public final Integer createTaskKillerInstalled()
    {
        // Unlike the other creators, this one calls onCardAdded and returns while still holding
        // the MainDBLogic lock.
        synchronized (mainLogic)
        {
            // create card
            Integer result = mainLogic.createCard(CardType.TaskKillerInstalled, System.currentTimeMillis());

            if (result >= 0)
            {
                delegate.onCardAdded(result);
            }
            return result;
        }
    }


    /**
     * Returns the base card row, because this type stores nothing else.
     */
    public final CardEntity loadTaskKillerInstalled(int cardId)
    {
        return mainLogic.findCard(cardId);
    }


}
