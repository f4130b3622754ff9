/*
 * Stores an app's weekly usage numbers as a card: a card row created through MainDBLogic and a
 * data row under the same id. Both rows are written while holding the MainDBLogic lock. Listeners
 * are notified once the lock is released, only for a non-negative id.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.WeeklyMostUsedAppEntity;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

/**
 * 
 * Logic for card related data
 *
 */
public class WeeklyMostUsedAppDBLogic extends CardDBLogic
{

    /**
     * Data rows keyed by card id, holding the app name, foreground seconds and four traffic
     * totals.
     */
    private final SizedCachedDao<WeeklyMostUsedAppEntity> weeklyMostUsedAppDao;


    public WeeklyMostUsedAppDBLogic(MainDBLogic mainLogic, Delegate delegate, SizedCachedDao<WeeklyMostUsedAppEntity> weeklyMostUsedAppDao)
    {
        super(mainLogic, delegate);

        this.weeklyMostUsedAppDao = weeklyMostUsedAppDao;
    }


    /**
     * Deletes this card's usage row; the card row stays in MainDBLogic's table.
     */
    @Override
    public final void deleteCard(int cardId)
    {
        WeeklyMostUsedAppEntity pattern = loadWeeklyMostUsedApp(cardId);
        weeklyMostUsedAppDao.deleteById(pattern);
    }


    /**
     * The parameter list puts foreground Wi-Fi before background Wi-Fi; each value still reaches
     * the setter of the same name, and activeSeconds becomes foreground seconds.
     */
    public final Integer createWeeklyMostUsedApp(String appName, Integer activeSeconds, Long backgroundCellularTraffic, Long foregroundCellularTraffic, Long foregroundWifiTraffic,
        Long backgroundWifiTraffic)
    {
        Integer result;
        // The shared lock keeps the card insert and the data row write together, apart from other
        // creators that lock the same object.
        synchronized (mainLogic)
        {
            // create card
            result = mainLogic.createCard(CardType.WeeklyMostUsedApp, System.currentTimeMillis());

            // Skipped when createCard returns -1 for a hidden type, so no data row is left without
            // its card.
            if (result >= 0)
            {
                // only add data entity if card was created
                WeeklyMostUsedAppEntity data = weeklyMostUsedAppDao.newEntity();
                data.setCardId(result);
                data.setAppName(appName);
                data.setForegroundSeconds(activeSeconds);
                data.setBackgroundCellularTraffic(backgroundCellularTraffic);
                data.setForegroundCellularTraffic(foregroundCellularTraffic);
                data.setBackgroundWifiTraffic(backgroundWifiTraffic);
                data.setForegroundWifiTraffic(foregroundWifiTraffic);
                weeklyMostUsedAppDao.cache(data);

                // Flushed before the lock is released and before listeners run.
                weeklyMostUsedAppDao.flush();
            }
        }

        if (result >= 0)
        {
            delegate.onCardAdded(result);
        }
        return result;
    }


    /**
     * Looks the row up by card id only.
     */
    public final WeeklyMostUsedAppEntity loadWeeklyMostUsedApp(int cardId)
    {
        WeeklyMostUsedAppEntity pattern = weeklyMostUsedAppDao.newEntity();
        pattern.setCardId(cardId);
        return weeklyMostUsedAppDao.findOrLoad(pattern);
    }


}
