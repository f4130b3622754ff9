/*
 * Stores a survey card with the survey's hash string. The card row is created through MainDBLogic
 * and the hash row is keyed by the same id, both written under the MainDBLogic lock. onCardAdded
 * runs after the lock is released, only for a non-negative id.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.SurveyEntity;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

/**
 * 
 * Logic for card related data
 *
 */
public class SurveyDBLogic extends CardDBLogic
{

    /**
     * Data rows keyed by card id that hold the survey hash.
     */
    private final SizedCachedDao<SurveyEntity> surveyDao;


    public SurveyDBLogic(MainDBLogic mainLogic, Delegate delegate, SizedCachedDao<SurveyEntity> surveyDao)
    {
        super(mainLogic, delegate);

        this.surveyDao = surveyDao;
    }


    /**
     * Deletes the hash row for the card; the card row stays.
     */
    @Override
    public final void deleteCard(int cardId)
    {
        SurveyEntity pattern = loadSurvey(cardId);
        surveyDao.deleteById(pattern);
    }


    public final Integer createSurvey(String surveyHash)
    {
        Integer result;
        synchronized (mainLogic)
        {
            // create card
            result = mainLogic.createCard(CardType.Survey, System.currentTimeMillis());

            // Skipped when createCard returns -1, so a hidden survey type leaves no hash row.
            if (result >= 0)
            {
                // only add data entity if card was created
                SurveyEntity data = surveyDao.newEntity();
                data.setCardId(result);
                data.setSurveyHash(surveyHash);
                surveyDao.cache(data);

                surveyDao.flush();
            }
        }

        if (result >= 0)
        {
            // Runs outside the lock, after the hash row has been flushed.
            delegate.onCardAdded(result);
        }
        return result;
    }


    /**
     * Looks the row up by card id only.
     */
    public final SurveyEntity loadSurvey(int cardId)
    {
        SurveyEntity pattern = surveyDao.newEntity();
        pattern.setCardId(cardId);
        return surveyDao.findOrLoad(pattern);
    }


}
