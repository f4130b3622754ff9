/*
 * Keeps the card table and the card-type table together and holds the rules shared by all wall
 * cards. createCard inserts a card row and raises the matching type's shown counter. The per-type
 * logic classes call it while holding a lock on this object, then store their own data row under
 * the returned id. Several queries drop any type that CardRegistry marks hidden. That filter
 * applies only when the registry version is above 0; at version 0 or below every type passes. Both
 * DAOs are public, so PredictDataPlanUsageDBLogic builds its own card queries on cardDao.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardCategory;
import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.CardEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.CardTypeEntity;
import ch.dorlevan.nxdroid.wall.report.CardTypeItem;
import ch.dorlevan.nxdroid.wall.scheduling.CardRegistry;
import ch.dorlevan.persistence.Query;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;
import ch.dorlevan.persistence.sqlite.AutoIdTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Main logic for main wall data 
 *
 */
public class MainDBLogic
{

    /**
     * Card rows with generated ids; insert returns the new id, which becomes the card id for every
     * per-type data row.
     */
    public final AutoIdTable<CardEntity> cardDao;
    /**
     * Per-type settings and counters (enabled, category, hidden, shown), read through findOrLoad
     * and written back with cache followed by flush.
     */
    public final SizedCachedDao<CardTypeEntity> cardTypeDao;


    public MainDBLogic(AutoIdTable<CardEntity> cardDao, SizedCachedDao<CardTypeEntity> cardTypeDao)
    {
        this.cardDao = cardDao;
        this.cardTypeDao = cardTypeDao;
    }


    /**
     * Builds a pattern that carries only the card id and lets the table match on that key;
     * whatever findById returns for an unknown id is passed straight back.
     */
    public final CardEntity findCard(int cardId)
    {
        CardEntity pattern = (CardEntity) cardDao.newInstance();
        pattern.setCardId(cardId);
        return (CardEntity) cardDao.findById(pattern);
    }


    /**
     * Returns the new card id, or -1 without writing anything when the type is hidden by a
     * registry of version 1 or higher. For example, with version 2 and the type hidden, the result
     * is -1; with version 0 the card is inserted.
     */
    public final Integer createCard(CardType type, long timestamp)
    {
        Integer result;
        if ((CardRegistry.getInstance().version > 0)
            && (CardRegistry.getInstance().getVisibility(type) == CardRegistry.CardVisibility.hidden))
        {
            // return negative int, if card is hidden
            result = -1;
        }
        else
        {
            // create card
            CardEntity o = (CardEntity) cardDao.newInstance();
            o.setType(type);
            o.setVisible(true);
            o.setClicked(false);
            o.setTimestamp(timestamp);
            // The insert result is taken as the id; callers treat any value of 0 or more as a
            // created card.
            result = cardDao.insert(o);

            if (result >= 0)
            {
                // update type statistics
                CardTypeEntity typeItem = cardTypeDao.findOrLoad(type.getValue());
                if (typeItem != null)
                {
                    Integer shown = typeItem.getShown();
                    // Unboxes the stored counter, so a row with shown 4 becomes 5.
                    typeItem.setShown(shown+1);
                    cardTypeDao.cache(typeItem);
                    // Flushing right after cache writes the new count through at once rather than
                    // leaving it only in the cache.
                    cardTypeDao.flush();

                    WallManager.log("Card created (Type: " + typeItem.getType().toString() + ")");
                }
            }
        }
        return result;
    }


    /**
     * Takes type rows flagged enabled, then drops those that the registry hides, with the same
     * version rule as createCard.
     */
    public final List<CardType> getEnabledCardTypes()
    {
        Query query = new Query();
        query.addAndCondition(cardTypeDao.newCriteria().equalTo(CardTypeEntity.ENABLED, true));
        List<CardTypeEntity> typeItems = cardTypeDao.find(query);
        List<CardType> cardItems = new ArrayList<CardType>();
        for (CardTypeEntity typeItem : typeItems)
        {
            CardType type = typeItem.getType();

            if ((CardRegistry.getInstance().version <= 0)
                || (CardRegistry.getInstance().getVisibility(type) != CardRegistry.CardVisibility.hidden))
            {
                cardItems.add(type);
            }
        }

        return cardItems;
    }


    /**
     * Returns every stored card of one type, visible or not, or an empty new list when the
     * registry hides the type.
     */
    public final List<CardEntity> findCardsByType(CardType type)
    {
        List<CardEntity> cards;
        if ((CardRegistry.getInstance().version > 0)
            && (CardRegistry.getInstance().getVisibility(type) == CardRegistry.CardVisibility.hidden))
        {
            // return empty list, if card type is hidden
            cards = new ArrayList<CardEntity>();
        }
        else
        {
            Query query = new Query();
            query.addAndCondition(cardDao.newCriteria().equalTo(CardEntity.TYPE, type.getValue()));
            cards = cardDao.find(query);
        }
        return cards;
    }


    /**
     * A null query is replaced by an empty one, so all types except the NotShowSettings category
     * are returned.
     */
    public final List<CardTypeEntity> findCardTypes(Query query)
    {
        if (query == null)
        {
            query = new Query();
        }
        // The condition is added to the caller's own Query object, so a query passed in keeps this
        // exclusion after the call.
        query.addAndCondition(cardTypeDao.newCriteria().notEqualTo(CardTypeEntity.CATEGORY_ID, CardCategory.NotShowSettings.getValue()));

        return cardTypeDao.find(query);
    }


    public final void deleteCard(CardEntity card)
    {
        cardDao.deleteById(card);
    }


    /**
     * Cards flagged visible, with the query's ascending flag set to false; the column being sorted
     * is whatever the Query default is.
     */
    public final List<CardEntity> getVisibleCards()
    {
        Query query = new Query();
        query.addAndCondition(cardDao.newCriteria().equalTo(CardEntity.VISIBLE, true));
        query.ascending = false;
        List<CardEntity> visibleCardItems = cardDao.find(query);

        return visibleCardItems;
    }


    /**
     * Builds report items from the settings-visible type rows, skipping registry-hidden types
     * under the version rule above.
     */
    public final List<CardTypeItem> getCardTypeItems()
    {
        List<CardTypeItem> cardItems;

        List<CardTypeEntity> typeItems = findCardTypes(null);
        cardItems = new ArrayList<CardTypeItem>();
        for (CardTypeEntity typeItem : typeItems)
        {
            if ((CardRegistry.getInstance().version <= 0)
                || (CardRegistry.getInstance().getVisibility(typeItem.getType()) != CardRegistry.CardVisibility.hidden))
            {
                cardItems.add(new CardTypeItem(typeItem.getType(), typeItem.getCategory(), typeItem.getEnabled()));
            }
        }

        return cardItems;
    }


    /**
     * Looks at the type rows' own hidden value, not at CardRegistry, and only covers types outside
     * the NotShowSettings category.
     */
    public final boolean hasHiddenCardTypes()
    {
        boolean hasHidden = false;
        for (CardTypeEntity typeItem : findCardTypes(null))
        {
            // A null value counts as not hidden; 2 or more counts, and the loop stops at the first
            // such row.
            if ((typeItem.getHidden() != null)
                && (typeItem.getHidden() >= 2))
            {
                hasHidden = true;
                break;
            }
        }

        return hasHidden;
    }

}
