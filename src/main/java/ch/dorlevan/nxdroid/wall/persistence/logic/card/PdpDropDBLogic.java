/*
 * Stores the reason and process of a PDP drop as a card, using the caller's timestamp rather than
 * the current time. The card row and the data row are written together under the MainDBLogic lock;
 * onCardAdded follows outside the lock only for a non-negative id.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.PdpDropEntity;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

/**
 * 
 * Logic for card related data
 *
 */
public class PdpDropDBLogic extends CardDBLogic
{

    /**
     * Data rows keyed by card id, each holding the reason and process strings.
     */
    private final SizedCachedDao<PdpDropEntity> pdpDropDao;


    public PdpDropDBLogic(MainDBLogic mainLogic, Delegate delegate, SizedCachedDao<PdpDropEntity> pdpDropDao)
    {
        super(mainLogic, delegate);

        this.pdpDropDao = pdpDropDao;
    }


    /**
     * Removes the reason and process row for the card; the card row stays.
     */
    @Override
    public final void deleteCard(int cardId)
    {
        PdpDropEntity pattern = loadPdpDrop(cardId);
        pdpDropDao.deleteById(pattern);
    }


    /**
     * The timestamp is passed straight to the card row, so findCardsByType and time-range queries
     * see the event time, not the time of insertion.
     */
    public final Integer createPdpDrop(String reason, String process, long timestamp)
    {
        Integer result;
        synchronized (mainLogic)
        {
            // create card
            result = mainLogic.createCard(CardType.PdpDrop, timestamp);

            // With a hidden type, createCard returns -1 and nothing else is written.
            if (result >= 0)
            {
                // only add data entity if card was created
                PdpDropEntity data = pdpDropDao.newEntity();
                data.setCardId(result);
                data.setReason(reason);
                data.setProcess(process);
                pdpDropDao.cache(data);

                pdpDropDao.flush();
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
    public final PdpDropEntity loadPdpDrop(int cardId)
    {
        PdpDropEntity pattern = pdpDropDao.newEntity();
        pattern.setCardId(cardId);
        return pdpDropDao.findOrLoad(pattern);
    }


}
