/*
 * Keeps the SQLite schema for wall cards: a table of card types with their settings and counters,
 * a table of card instances, and one store per card kind for its details. Creation builds these
 * tables, seeds a type row for each known kind and inserts the first cards, and CardRegistry can
 * override whether a type is enabled or whether a card is inserted at all. Upgrades run cumulative
 * steps keyed on encoded version numbers. Any failure during an upgrade rebuilds the registered
 * stores and repeats creation.
 */
package ch.dorlevan.nxdroid.wall.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardCategory;
import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.AllCardsDisabledEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.BatteryDrainageEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.CardEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.CardTypeEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.ConfigureDataPlanEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.DataPlanAlertEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.DataPlanInformationEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.DataPlanThresholdEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.DontShowCardsAgainEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.LowStorageEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.MonthlyDataUsageEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.NoConnectivityEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.PredictDataPlanUsageEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.SurveyEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.TaskKillerEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.WeeklyDataUsageEntity;
import ch.dorlevan.nxdroid.wall.scheduling.CardRegistry;
import ch.dorlevan.persistence.Query;
import ch.dorlevan.persistence.ReflectiveDefinition;
import ch.dorlevan.persistence.sqlite.Database;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;
import ch.dorlevan.persistence.sqlite.AutoIdTable;

import java.util.HashMap;
import java.util.List;

public final class CardDatabase extends Database
{
    /**
     * One row per CardType, found by TYPE_ID, holding category, swipe, enabled, expiration and the
     * clicked, shown and hidden counters.
     */
    public final SizedCachedDao<CardTypeEntity> cardTypeStore = new SizedCachedDao<CardTypeEntity>(this, new ReflectiveDefinition<CardTypeEntity>(CardTypeEntity.class), 100);
    /**
     * Card instances; insert returns the generated id, which detail rows such as
     * ConfigureDataPlanEntity link to through setCardId.
     */
    public final AutoIdTable<CardEntity> cardStore = new AutoIdTable<CardEntity>(this, new ReflectiveDefinition<CardEntity>(CardEntity.class));
    /**
     * Only stores put here get their tables created in onCreate and dropped when an upgrade
     * fails.
     */
    public final HashMap<CardType, SizedCachedDao<?>> cardStores = new HashMap<CardType, SizedCachedDao<?>>();
    /**
     * Built in its initializer rather than in the constructor like the others; field initializers
     * run before the constructor body, so it already exists when it is put into cardStores.
     */
    public final SizedCachedDao<BatteryDrainageEntity> batteryDrainageStore = new SizedCachedDao<BatteryDrainageEntity>(this, new ReflectiveDefinition<BatteryDrainageEntity>(BatteryDrainageEntity.class), 10);
    /**
     * Assigned in the constructor, where each store except taskKillerStore is also registered in
     * cardStores under its CardType.
     */
    public final SizedCachedDao<LowStorageEntity> lowStorageStore;
    public final SizedCachedDao<MonthlyDataUsageEntity> monthlyDataUsageStore;
    public final SizedCachedDao<WeeklyDataUsageEntity> weeklyDataUsageStore;
    public final SizedCachedDao<ConfigureDataPlanEntity> configureDataPlanStore;
    public final SizedCachedDao<DataPlanInformationEntity> dataPlanInformationStore;
    public final SizedCachedDao<DataPlanThresholdEntity> dataPlanThresholdStore;
    public final SizedCachedDao<DataPlanAlertEntity> dataPlanAlertStore;
    public final SizedCachedDao<AllCardsDisabledEntity> allCardsDisabledStore;
    public final SizedCachedDao<DontShowCardsAgainEntity> dontShowCardsAgainStore;
    public final SizedCachedDao<TaskKillerEntity> taskKillerStore;
    public final SizedCachedDao<NoConnectivityEntity> noConnectivityStore;
    public final SizedCachedDao<SurveyEntity> surveyStore;
    public final SizedCachedDao<PredictDataPlanUsageEntity> predictDataPlanUsageStore;

    public CardDatabase(final Context context)
    {
        super(context);

        cardStores.put(CardType.BatteryDrainage, batteryDrainageStore);

        lowStorageStore = new SizedCachedDao<LowStorageEntity>(this, new ReflectiveDefinition<LowStorageEntity>(LowStorageEntity.class), 10);
        cardStores.put(CardType.LowStorage, lowStorageStore);

        monthlyDataUsageStore = new SizedCachedDao<MonthlyDataUsageEntity>(this, new ReflectiveDefinition<MonthlyDataUsageEntity>(MonthlyDataUsageEntity.class), 10);
        cardStores.put(CardType.MonthlyDataUsage, monthlyDataUsageStore);

        weeklyDataUsageStore = new SizedCachedDao<WeeklyDataUsageEntity>(this, new ReflectiveDefinition<WeeklyDataUsageEntity>(WeeklyDataUsageEntity.class), 10);
        cardStores.put(CardType.WeeklyDataUsage, weeklyDataUsageStore);

        configureDataPlanStore = new SizedCachedDao<ConfigureDataPlanEntity>(this, new ReflectiveDefinition<ConfigureDataPlanEntity>(ConfigureDataPlanEntity.class), 10);
        cardStores.put(CardType.ConfigureDataPlan, configureDataPlanStore);

        dataPlanInformationStore = new SizedCachedDao<DataPlanInformationEntity>(this, new ReflectiveDefinition<DataPlanInformationEntity>(DataPlanInformationEntity.class), 10);
        cardStores.put(CardType.DataPlanInformation, dataPlanInformationStore);

        dataPlanThresholdStore = new SizedCachedDao<DataPlanThresholdEntity>(this, new ReflectiveDefinition<DataPlanThresholdEntity>(DataPlanThresholdEntity.class), 10);
        cardStores.put(CardType.DataPlanThreshold, dataPlanThresholdStore);

        dataPlanAlertStore = new SizedCachedDao<DataPlanAlertEntity>(this, new ReflectiveDefinition<DataPlanAlertEntity>(DataPlanAlertEntity.class), 10);
        cardStores.put(CardType.DataPlanAlert, dataPlanAlertStore);

        allCardsDisabledStore = new SizedCachedDao<AllCardsDisabledEntity>(this, new ReflectiveDefinition<AllCardsDisabledEntity>(AllCardsDisabledEntity.class), 10);
        cardStores.put(CardType.AllCardsDisabled, allCardsDisabledStore);

        dontShowCardsAgainStore = new SizedCachedDao<DontShowCardsAgainEntity>(this, new ReflectiveDefinition<DontShowCardsAgainEntity>(DontShowCardsAgainEntity.class), 10);
        cardStores.put(CardType.DontShowCardsAgain, dontShowCardsAgainStore);

        taskKillerStore = new SizedCachedDao<TaskKillerEntity>(this, new ReflectiveDefinition<TaskKillerEntity>(TaskKillerEntity.class), 10);

        noConnectivityStore = new SizedCachedDao<NoConnectivityEntity>(this, new ReflectiveDefinition<NoConnectivityEntity>(NoConnectivityEntity.class), 10);
        cardStores.put(CardType.NoConnectivity, noConnectivityStore);

        surveyStore = new SizedCachedDao<SurveyEntity>(this, new ReflectiveDefinition<SurveyEntity>(SurveyEntity.class), 10);
        cardStores.put(CardType.Survey, surveyStore);

        predictDataPlanUsageStore = new SizedCachedDao<PredictDataPlanUsageEntity>(this, new ReflectiveDefinition<PredictDataPlanUsageEntity>(PredictDataPlanUsageEntity.class), 10);
        cardStores.put(CardType.PredictDataPlanUsage, predictDataPlanUsageStore);
    }

    /**
     * Packs a release into one int as 6000000 + major * 1000 + minor, so (1, 3) gives 6001003 and
     * (5, 2) gives 6005002; minor must stay below 1000 or it spills into the major part.
     */
    private static int encodeVersion(int major, int minor)
    {
        return 6000000 + major * 1000 + minor;
    }

    private Integer insertCard(final CardType type)
    {
        // With a loaded registry (version above 0), a type marked hidden gets no card and the
        // caller receives null, so callers must check the result before linking detail rows.
        if (CardRegistry.getInstance().version > 0 && CardRegistry.getInstance().getVisibility(type) == CardRegistry.CardVisibility.hidden)
        {
            return null;
        }
        CardEntity card = (CardEntity) cardStore.newInstance();
        card.setType(type);
        card.setVisible(true);
        card.setClicked(false);
        card.setTimestamp(System.currentTimeMillis());

        final Query query = new Query();
        // Counts the card as shown on its type row; the change is only cached here and reaches the
        // table on the next flush of cardTypeStore, as in onCreate's final flush.
        query.addAndCondition(cardTypeStore.newCriteria().equalTo(CardTypeEntity.TYPE_ID, type.getValue()));
        List<CardTypeEntity> cardTypes = cardTypeStore.find(query);
        if (cardTypes != null && !cardTypes.isEmpty())
        {
            CardTypeEntity cardType = cardTypes.get(0);
            cardType.setShown(cardType.getShown() + 1);
            cardTypeStore.cache(cardType);
        }

        return cardStore.insert(card);
    }

    private void saveCardType(CardType type, CardCategory category, Boolean swipe, Boolean enabled, Integer expiration)
    {
        // The registry's enabled or disabled setting replaces the passed flag; any other
        // visibility, or a registry at version 0, keeps the flag as given.
        if (CardRegistry.getInstance().version > 0)
        {
            CardRegistry.CardVisibility visibility = CardRegistry.getInstance().getVisibility(type);
            if (visibility == CardRegistry.CardVisibility.enabled || visibility == CardRegistry.CardVisibility.disabled)
            {
                enabled = visibility == CardRegistry.CardVisibility.enabled ? true : false;
            }
        }
        // Counters start at zero and the row is flushed right away rather than batched with later
        // calls.
        CardTypeEntity cardType = cardTypeStore.newEntity();
        cardType.setType(type);
        cardType.setCategory(category);
        cardType.setSwipe(swipe);
        cardType.setEnabled(enabled);
        cardType.setClicked(0);
        cardType.setShown(0);
        cardType.setHidden(0);
        cardType.setExpiration(expiration);
        cardTypeStore.cache(cardType);
        cardTypeStore.flush();
    }

    @Override
    public final void onCreate(final SQLiteDatabase database)
    {
        db = database;

        cardTypeStore.createTable();
        cardStore.createTable();

        // Only stores registered in cardStores get tables here, and HashMap iteration gives them
        // no fixed creation order.
        for (final SizedCachedDao<?> store : cardStores.values())
        {
            store.createTable();
        }

        // Every type starts with swipe on, enabled and expiration 30 unless the registry overrides
        // enabled; SuggestSpeedTest, RemoveUnwantedCards and AutoAppUpdates get type rows but have
        // no store in this class.
        saveCardType(CardType.BatteryDrainage, CardCategory.Device, true, true, 30);

        saveCardType(CardType.LowStorage, CardCategory.Device, true, true, 30);

        saveCardType(CardType.MonthlyDataUsage, CardCategory.Data, true, true, 30);

        saveCardType(CardType.WeeklyDataUsage, CardCategory.Data, true, true, 30);

        saveCardType(CardType.ConfigureDataPlan, CardCategory.NotShowSettings, true, true, 30);

        saveCardType(CardType.SuggestSpeedTest, CardCategory.NotShowSettings, true, true, 30);

        saveCardType(CardType.DataPlanInformation, CardCategory.Data, true, true, 30);

        saveCardType(CardType.DataPlanAlert, CardCategory.Data, true, true, 30);

        saveCardType(CardType.DataPlanThreshold, CardCategory.Data, true, true, 30);

        saveCardType(CardType.AllCardsDisabled, CardCategory.NotShowSettings, true, true, 30);

        saveCardType(CardType.RemoveUnwantedCards, CardCategory.NotShowSettings, true, true, 30);

        saveCardType(CardType.DontShowCardsAgain, CardCategory.NotShowSettings, true, true, 30);

        saveCardType(CardType.TaskKillerInstalled, CardCategory.Device, true, true, 30);

        saveCardType(CardType.NoConnectivity, CardCategory.ConnectivityTest, true, true, 30);

        saveCardType(CardType.PredictDataPlanUsage, CardCategory.Data, true, true, 30);

        saveCardType(CardType.Survey, CardCategory.GeneralSettings, true, true, 30);

        saveCardType(CardType.AutoAppUpdates, CardCategory.Apps, true, true, 30);

        // The initial cards; the shown counts that insertCard caches for their types are written
        // by the final flush below.
        insertCard(CardType.RemoveUnwantedCards);
        insertCard(CardType.SuggestSpeedTest);

        final Integer cardId = insertCard(CardType.ConfigureDataPlan);
        // Null when the registry hides ConfigureDataPlan, and then no detail row is made;
        // otherwise the detail row links to the new card id and starts with an empty IMSI.
        if (cardId != null)
        {
            final ConfigureDataPlanEntity configureDataPlan = configureDataPlanStore.newEntity();
            configureDataPlan.setCardId(cardId);
            configureDataPlan.setIMSI("");
            configureDataPlanStore.cache(configureDataPlan);
            configureDataPlanStore.flush();
        }

        cardTypeStore.flush();
    }

    public final void openDatabase()
    {
        // 6005002 equals encodeVersion(5, 2). Raising it requires a matching step in
        // onUpgrade.
        openDatabase("NxDroidWall.sqlite", 6005002);
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase database, final String databaseName, final int oldVersion, final int newVersion)
    {
        WallManager.log("Upgrading " + databaseName + " database from version " + oldVersion + " to " + newVersion);
        // Assigned first, as onCreate also does, before any store is used.
        db = database;
        try
        {
            // The steps are cumulative: each runs when oldVersion predates it, in order, so a
            // database at 6001001 runs all four steps and one at 6003000 runs only the 5.2 step.
            if (oldVersion < encodeVersion(1, 2))
            {
                taskKillerStore.createTable();
            }
            if (oldVersion < encodeVersion(1, 3))
            {
                // A database older than 1.2 creates the task killer table in the previous step and
                // then rebuilds and creates it again here.
                taskKillerStore.rebuild();
                taskKillerStore.createTable();
                noConnectivityStore.createTable();
                surveyStore.createTable();

                saveCardType(CardType.TaskKillerInstalled, CardCategory.Device, true, true, 30);

                saveCardType(CardType.NoConnectivity, CardCategory.ConnectivityTest, true, true, 30);

                // Survey is added disabled here, unlike in onCreate. The 5.2 step later sets
                // it to enabled.
                saveCardType(CardType.Survey, CardCategory.GeneralSettings, true, false, 30);

                cardTypeStore.flush();
            }

            if (oldVersion < encodeVersion(3, 0))
            {
                final Query query = new Query();
                // Removes every Survey card instance before the survey store is rebuilt, then adds
                // the PredictDataPlanUsage table and the type rows for AutoAppUpdates and
                // PredictDataPlanUsage.
                query.addAndCondition(cardStore.newCriteria().equalTo(CardEntity.TYPE, CardType.Survey.getValue()));
                cardStore.delete(query);
                surveyStore.rebuild();
                surveyStore.createTable();
                predictDataPlanUsageStore.createTable();
                saveCardType(CardType.AutoAppUpdates, CardCategory.Apps, true, true, 30);

                saveCardType(CardType.PredictDataPlanUsage, CardCategory.Data, true, true, 30);

                cardTypeStore.flush();
            }

            if (oldVersion < encodeVersion(5, 2))
            {
                final Query query = new Query();
                query.addAndCondition(cardTypeStore.newCriteria().equalTo(CardTypeEntity.TYPE_ID, CardType.Survey.getValue()));
                final List<CardTypeEntity> result = cardTypeStore.find(query);
                // When no Survey type row exists nothing changes; otherwise its enabled flag
                // becomes true whatever the registry says.
                if (!result.isEmpty())
                {
                    final CardTypeEntity surveyCard = result.get(0);
                    surveyCard.setEnabled(true);
                    cardTypeStore.cache(surveyCard);
                    cardTypeStore.flush();
                }
            }

        }
        catch (Exception ex)
        {
            // Any exception in the steps above leads here; the card type, card and registered
            // per-card tables are rebuilt and onCreate recreates and reseeds them as on a fresh
            // install, while taskKillerStore, being outside cardStores, is not rebuilt.
            WallManager.log(ex.toString());
            cardTypeStore.rebuild();
            cardStore.rebuild();

            for (final SizedCachedDao<?> store : cardStores.values())
            {
                store.rebuild();
            }
            // onCreate gets the same database object and assigns db again before creating tables.
            onCreate(database);
        }
    }
}
