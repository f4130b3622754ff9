/*
 * Stores an app's monthly usage numbers as a card: creates the card through MainDBLogic, then
 * writes a data row with the same card id. The card and the data row are both written under the
 * MainDBLogic lock. onCardAdded is only called, after the lock is released, when the id is 0 or
 * more.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.MonthlyMostUsedAppEntity;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

/**
 * 
 * Logic for card related data
 *
 */
public class MonthlyMostUsedAppDBLogic extends CardDBLogic
{

    /**
     * Data rows keyed by card id, holding the app name, foreground seconds and four traffic
     * totals.
     */
    private final SizedCachedDao<MonthlyMostUsedAppEntity> monthlyMostUsedAppDao;


    public MonthlyMostUsedAppDBLogic(MainDBLogic mainLogic, Delegate delegate, SizedCachedDao<MonthlyMostUsedAppEntity> monthlyMostUsedAppDao)
    {
        super(mainLogic, delegate);

        this.monthlyMostUsedAppDao = monthlyMostUsedAppDao;
    }


    /**
     * Deletes the data row that matches the card id; the card row itself stays in MainDBLogic's
     * table.
     */
    @Override
    public final void deleteCard(int cardId)
    {
        MonthlyMostUsedAppEntity pattern = loadMonthlyMostUsedApp(cardId);
        monthlyMostUsedAppDao.deleteById(pattern);
    }


    /**
     * The parameter order lists foreground Wi-Fi before background Wi-Fi, but each value goes to
     * the setter of the same name; activeSeconds is stored as foreground seconds.
     */
    public final Integer createMonthlyMostUsedApp(String appName, Integer activeSeconds, Long backgroundCellularTraffic, Long foregroundCellularTraffic, Long foregroundWifiTraffic,
        Long backgroundWifiTraffic)
    {
        Integer result;
        // The lock on the shared MainDBLogic covers both writes, so no other creator that uses the
        // same lock can act between them.
        synchronized (mainLogic)
        {
            // create card
            result = mainLogic.createCard(CardType.MonthlyMostUsedApp, System.currentTimeMillis());

            // A hidden type gives -1, so no orphan data row is written.
            if (result >= 0)
            {
                // only add data entity if card was created
                MonthlyMostUsedAppEntity data = monthlyMostUsedAppDao.newEntity();
                data.setCardId(result);
                data.setAppName(appName);
                data.setForegroundSeconds(activeSeconds);
                data.setBackgroundCellularTraffic(backgroundCellularTraffic);
                data.setForegroundCellularTraffic(foregroundCellularTraffic);
                data.setBackgroundWifiTraffic(backgroundWifiTraffic);
                data.setForegroundWifiTraffic(foregroundWifiTraffic);
                monthlyMostUsedAppDao.cache(data);

                // Cached, then flushed at once, so the row is persisted before listeners learn of
                // the card.
                monthlyMostUsedAppDao.flush();
            }
        }

        if (result >= 0)
        {
            delegate.onCardAdded(result);
        }
        return result;
    }


    /**
     * Looks the row up by card id alone.
     */
    public final MonthlyMostUsedAppEntity loadMonthlyMostUsedApp(int cardId)
    {
        MonthlyMostUsedAppEntity pattern = monthlyMostUsedAppDao.newEntity();
        pattern.setCardId(cardId);
        return monthlyMostUsedAppDao.findOrLoad(pattern);
    }


}
