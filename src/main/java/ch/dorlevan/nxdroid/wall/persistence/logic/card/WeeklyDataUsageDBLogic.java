/*
 * Stores a weekly data-usage snapshot as a card: the position in the billing cycle, this week's
 * and total consumption, and the plan size. The card row and its data row share one id and are
 * written under the MainDBLogic lock. onCardAdded follows outside the lock only when creation
 * succeeded.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.WeeklyDataUsageEntity;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

/**
 * 
 * Logic for card related data
 * 
 */
public class WeeklyDataUsageDBLogic extends CardDBLogic
{
    /**
     * Data rows keyed by card id, holding the cycle position and consumption figures.
     */
    private final SizedCachedDao<WeeklyDataUsageEntity> weeklyDataUsageDao;


    public WeeklyDataUsageDBLogic(MainDBLogic mainLogic, Delegate delegate, SizedCachedDao<WeeklyDataUsageEntity> weeklyDataUsageDao)
    {
        super(mainLogic, delegate);

        this.weeklyDataUsageDao = weeklyDataUsageDao;
    }


    /**
     * Deletes only the weekly data row for this card id.
     */
    @Override
    public final void deleteCard(int cardId)
    {
        WeeklyDataUsageEntity pattern = loadWeeklyDataUsage(cardId);
        weeklyDataUsageDao.deleteById(pattern);
    }


    /**
     * consumedThisWeek is stored through setConsumedWeek; the other arguments go to setters of
     * matching names.
     */
    public final Integer createWeeklyDataUsage(int dayInCycle, int daysInCycle, long consumedThisWeek, long consumedUntilNow, long dataPlan)
    {
        Integer result;
        synchronized (mainLogic)
        {
            // create card
            result = mainLogic.createCard(CardType.WeeklyDataUsage, System.currentTimeMillis());

            // A hidden type gives -1, and no data row is written.
            if (result >= 0)
            {
                // only add data entity if card was created
                WeeklyDataUsageEntity data = weeklyDataUsageDao.newEntity();
                data.setCardId(result);
                data.setDayInCycle(dayInCycle);
                data.setDaysInCycle(daysInCycle);
                data.setConsumedWeek(consumedThisWeek);
                data.setConsumedUntilNow(consumedUntilNow);
                data.setDataPlan(dataPlan);
                weeklyDataUsageDao.cache(data);

                weeklyDataUsageDao.flush();
            }
        }

        if (result >= 0)
        {
            // Called after the lock is released and the row is flushed.
            delegate.onCardAdded(result);
        }
        return result;
    }


    /**
     * Looks the row up by card id only.
     */
    public final WeeklyDataUsageEntity loadWeeklyDataUsage(int cardId)
    {
        WeeklyDataUsageEntity pattern = weeklyDataUsageDao.newEntity();
        pattern.setCardId(cardId);
        return weeklyDataUsageDao.findOrLoad(pattern);
    }


}
