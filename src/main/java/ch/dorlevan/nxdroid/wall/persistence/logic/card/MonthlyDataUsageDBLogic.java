/*
 * Stores the extra data for a monthly data usage card in its own table, keyed by the id that
 * MainDBLogic.createCard returns. The card row and the data row are written together while holding
 * the MainDBLogic lock. Listeners are told about the new card only after that lock is released.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.MonthlyDataUsageEntity;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

/**
 * 
 * Logic for card related data
 *
 */
public class MonthlyDataUsageDBLogic extends CardDBLogic
{

    /**
     * Data rows for this card type; each row holds the card id plus the usage period and amounts.
     */
    private final SizedCachedDao<MonthlyDataUsageEntity> monthlyDataUsageDao;


    public MonthlyDataUsageDBLogic(MainDBLogic mainLogic, Delegate delegate, SizedCachedDao<MonthlyDataUsageEntity> monthlyDataUsageDao)
    {
        super(mainLogic, delegate);

        this.monthlyDataUsageDao = monthlyDataUsageDao;
    }


    /**
     * Removes only this type's data row, found by card id; the card row in MainDBLogic is not
     * touched here.
     */
    @Override
    public final void deleteCard(int cardId)
    {
        MonthlyDataUsageEntity pattern = loadMonthlyDataUsage(cardId);
        monthlyDataUsageDao.deleteById(pattern);
    }


    public final Integer createMonthlyDataUsage(long start, long end, boolean useStart, long consumed, long dataPlan)
    {
        Integer result;
        // Locking the shared MainDBLogic keeps the card insert and its data row together, apart
        // from any other card creation that locks the same object.
        synchronized (mainLogic)
        {
            // create card
            result = mainLogic.createCard(CardType.MonthlyDataUsage, System.currentTimeMillis());

            // A result of -1 (hidden type) or any other negative value leaves no data row behind.
            if (result >= 0)
            {
                // only add data entity if card was created
                MonthlyDataUsageEntity data = monthlyDataUsageDao.newEntity();
                data.setCardId(result);
                data.setStart(start);
                data.setEnd(end);
                data.setUseStart(useStart);
                data.setConsumed(consumed);
                data.setDataPlan(dataPlan);
                monthlyDataUsageDao.cache(data);

                monthlyDataUsageDao.flush();
            }
        }

        if (result >= 0)
        {
            // Called outside the lock, so listener code does not run while card creation is
            // blocked.
            delegate.onCardAdded(result);
        }
        return result;
    }


    /**
     * Looks the row up by card id alone and returns whatever findOrLoad gives back for a missing
     * id.
     */
    public final MonthlyDataUsageEntity loadMonthlyDataUsage(int cardId)
    {
        MonthlyDataUsageEntity pattern = monthlyDataUsageDao.newEntity();
        pattern.setCardId(cardId);
        return monthlyDataUsageDao.findOrLoad(pattern);
    }


}
