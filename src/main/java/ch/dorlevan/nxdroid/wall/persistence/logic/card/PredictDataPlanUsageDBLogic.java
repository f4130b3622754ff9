/*
 * Stores data-plan prediction results as cards and answers whether the latest prediction in a time
 * window was marked bad. Creation follows the shared pattern: a card row through MainDBLogic, then
 * a data row with the same id, both under the MainDBLogic lock, then onCardAdded outside it. The
 * check builds its own query on MainDBLogic's public cardDao, filtering by type and timestamp. It
 * then loads the data row of the last card that query returns.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.CardEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.PredictDataPlanUsageEntity;
import ch.dorlevan.nxdroid.wall.scheduling.CardRegistry;
import ch.dorlevan.persistence.Criterion;
import ch.dorlevan.persistence.Query;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Logic for card related data
 *
 */
public class PredictDataPlanUsageDBLogic extends CardDBLogic
{
    /**
     * Data rows keyed by card id, holding the usage figures, the estimates and the good-or-bad
     * prediction flag.
     */
    private final SizedCachedDao<PredictDataPlanUsageEntity> predictDataPlanUsageDao;


    public PredictDataPlanUsageDBLogic(MainDBLogic mainLogic, Delegate delegate, SizedCachedDao<PredictDataPlanUsageEntity> predictDataPlanUsageDao)
    {
        super(mainLogic, delegate);

        this.predictDataPlanUsageDao = predictDataPlanUsageDao;
    }


    /**
     * Deletes only the prediction data row for this card id.
     */
    @Override
    public final void deleteCard(int cardId)
    {
        PredictDataPlanUsageEntity pattern = loadPredictDataPlanUsage(cardId);
        predictDataPlanUsageDao.deleteById(pattern);
    }


    /**
     * The caller's timestamp is stored on the card row; isLastPredictionBad filters on that value,
     * not on the time of insertion.
     */
    public final Integer createPredictDataPlanUsage(long start, long consumed, long dataPlan, boolean isGoodPrediction, long estimatedDay, long estimatedConsumption, long timestamp)
    {
        Integer result;
        synchronized (mainLogic)
        {
            // create card
            result = mainLogic.createCard(CardType.PredictDataPlanUsage, timestamp);

            // No data row is written when the type is hidden and createCard returns -1.
            if (result >= 0)
            {
                // only add data entity if card was created
                PredictDataPlanUsageEntity data = predictDataPlanUsageDao.newEntity();
                data.setCardId(result);
                data.setStart(start);
                data.setConsumed(consumed);
                data.setDataPlan(dataPlan);
                data.setIsGoodPrediction(isGoodPrediction);
                data.setEstimatedDay(estimatedDay);
                data.setEstimatedConsumption(estimatedConsumption);
                predictDataPlanUsageDao.cache(data);

                predictDataPlanUsageDao.flush();
            }
        }

        if (result >= 0)
        {
            // Notified outside the lock, after the data row is flushed.
            delegate.onCardAdded(result);
        }
        return result;
    }


    /**
     * Returns true only when a card of this type lies in the window and its data row says the
     * prediction was not good. With no cards, a hidden type or no data row, it returns false.
     */
    public final boolean isLastPredictionBad(long start, long end)
    {
        boolean result = false;

        CardType type = CardType.PredictDataPlanUsage;
        List<CardEntity> cards;
        // Same registry rule as MainDBLogic: the hidden check applies only when the version is
        // above 0.
        if ((CardRegistry.getInstance().version > 0)
            && (CardRegistry.getInstance().getVisibility(type) == CardRegistry.CardVisibility.hidden))
        {
            cards = new ArrayList<CardEntity>();
        }
        else
        {
            // load cards of this type within the time frame
            Query query = new Query();
            Criterion<CardEntity> criteria = mainLogic.cardDao.newCriteria();
            query.addAndCondition(criteria.equalTo(CardEntity.TYPE, type.getValue()));
            // Both bounds are inclusive, so for start 100 and end 200 a card stamped 100 or 200 is
            // counted.
            query.addAndCondition(criteria.greaterOrEqual(CardEntity.TIMESTAMP, start));
            query.addAndCondition(criteria.lessOrEqual(CardEntity.TIMESTAMP, end));
            cards = mainLogic.cardDao.find(query);
        }

        if ((cards != null) && (cards.size() > 0))
        {
            // use last predictDataPlanUsage
            PredictDataPlanUsageEntity predictDataPlanUsage = loadPredictDataPlanUsage(cards.get(cards.size() - 1).getCardId());
            if (predictDataPlanUsage != null)
            {
                result = !predictDataPlanUsage.getIsGoodPrediction();
            }
        }

        return result;
    }


    /**
     * Looks the prediction row up by card id only.
     */
    public final PredictDataPlanUsageEntity loadPredictDataPlanUsage(int cardId)
    {
        PredictDataPlanUsageEntity pattern = predictDataPlanUsageDao.newEntity();
        pattern.setCardId(cardId);
        return predictDataPlanUsageDao.findOrLoad(pattern);
    }


}
