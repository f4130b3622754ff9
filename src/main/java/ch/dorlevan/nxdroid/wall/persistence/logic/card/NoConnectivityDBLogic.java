/*
 * Records a no-connectivity card with a single period value, keeping the data row's card id equal
 * to the id of the card row created by MainDBLogic. Both rows are written under the MainDBLogic
 * lock; listeners are notified only after it is released and only for ids of 0 or more.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.NoConnectivityEntity;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

/**
 * 
 * Logic for card related data
 * 
 */
public class NoConnectivityDBLogic extends CardDBLogic
{
    /**
     * Data rows keyed by card id that hold the period.
     */
    private final SizedCachedDao<NoConnectivityEntity> noConnectivityDao;


    public NoConnectivityDBLogic(MainDBLogic mainLogic, Delegate delegate, SizedCachedDao<NoConnectivityEntity> noConnectivityDao)
    {
        super(mainLogic, delegate);

        this.noConnectivityDao = noConnectivityDao;
    }


    /**
     * Deletes only the period row for this card id.
     */
    @Override
    public final void deleteCard(int cardId)
    {
        NoConnectivityEntity pattern = loadNoConnectivity(cardId);
        noConnectivityDao.deleteById(pattern);
    }


    public final Integer createNoConnectivity(int period)
    {
        Integer result;
        // Shares its lock with every other card creator, so the card id and its data row are
        // written as one step.
        synchronized (mainLogic)
        {
            // create card
            result = mainLogic.createCard(CardType.NoConnectivity, System.currentTimeMillis());

            // Skips the data row when createCard returned -1 because the type is hidden.
            if (result >= 0)
            {
                // only add data entity if card was created
                NoConnectivityEntity data = noConnectivityDao.newEntity();
                data.setCardId(result);
                data.setPeriod(period);
                noConnectivityDao.cache(data);

                noConnectivityDao.flush();
            }
        }

        if (result >= 0)
        {
            // Runs outside the lock, after flush, so the data is already stored when listeners
            // react.
            delegate.onCardAdded(result);
        }
        return result;
    }


    /**
     * Looks the row up by card id only.
     */
    public final NoConnectivityEntity loadNoConnectivity(int cardId)
    {
        NoConnectivityEntity pattern = noConnectivityDao.newEntity();
        pattern.setCardId(cardId);
        return noConnectivityDao.findOrLoad(pattern);
    }


}
