/*
 * Stores the reason and process of a PDP failure as a card, using the timestamp the caller passes
 * in. The card row and its data row share one id and are written under the MainDBLogic lock;
 * listeners hear of the card afterwards only when the id is non-negative.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.PdpFailEntity;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

/**
 * 
 * Logic for card related data
 *
 */
public class PdpFailDBLogic extends CardDBLogic
{

    /**
     * Data rows keyed by card id, each holding the reason and process.
     */
    private final SizedCachedDao<PdpFailEntity> pdpFailDao;


    public PdpFailDBLogic(MainDBLogic mainLogic, Delegate delegate, SizedCachedDao<PdpFailEntity> pdpFailDao)
    {
        super(mainLogic, delegate);

        this.pdpFailDao = pdpFailDao;
    }


    /**
     * Deletes the failure details for the card id; the card row stays.
     */
    @Override
    public final void deleteCard(int cardId)
    {
        PdpFailEntity pattern = loadPdpFail(cardId);
        pdpFailDao.deleteById(pattern);
    }


    /**
     * The card gets the caller's timestamp, so an event can be recorded with the time it happened.
     */
    public final Integer createPdpFail(String reason, String process, long timestamp)
    {
        Integer result;
        synchronized (mainLogic)
        {
            // create card
            result = mainLogic.createCard(CardType.PdpFail, timestamp);

            // A result of -1 from a hidden type writes no data row.
            if (result >= 0)
            {
                // only add data entity if card was created
                PdpFailEntity data = pdpFailDao.newEntity();
                data.setCardId(result);
                data.setReason(reason);
                data.setProcess(process);
                pdpFailDao.cache(data);

                pdpFailDao.flush();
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
    public final PdpFailEntity loadPdpFail(int cardId)
    {
        PdpFailEntity pattern = pdpFailDao.newEntity();
        pattern.setCardId(cardId);
        return pdpFailDao.findOrLoad(pattern);
    }


}
