/*
 * Builds one lookup table from each wall card type to the factory object that creates that card's
 * view. Each factory implements the nested CardViewFactory interface, which takes a parent
 * ViewGroup, a LayoutInflater and a support FragmentManager and returns a WallCard. The
 * constructor fills the table with 19 entries, one per card type. Types that are not registered
 * here have no factory in the table.
 */
package ch.dorlevan.nxdroid.app.wall;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import ch.dorlevan.nxdroid.app.wall.cards.AllCardsDisabledCard;
import ch.dorlevan.nxdroid.app.wall.cards.AutoUpdateAppsCard;
import ch.dorlevan.nxdroid.app.wall.cards.BatteryDrainageCard;
import ch.dorlevan.nxdroid.app.wall.cards.ConfigureDataPlanCard;
import ch.dorlevan.nxdroid.app.wall.cards.DataPlanAlertCard;
import ch.dorlevan.nxdroid.app.wall.cards.DataPlanInformationCard;
import ch.dorlevan.nxdroid.app.wall.cards.DataPlanThresholdCard;
import ch.dorlevan.nxdroid.app.wall.cards.DontShowCardsAgainCard;
import ch.dorlevan.nxdroid.app.wall.cards.High2GUsageCard;
import ch.dorlevan.nxdroid.app.wall.cards.High4GUsageCard;
import ch.dorlevan.nxdroid.app.wall.cards.LowStorageCard;
import ch.dorlevan.nxdroid.app.wall.cards.MonthlyDataUsageCard;
import ch.dorlevan.nxdroid.app.wall.cards.NoConnectivityCard;
import ch.dorlevan.nxdroid.app.wall.cards.PredictDataPlanUsageCard;
import ch.dorlevan.nxdroid.app.wall.cards.SpeedTestCard;
import ch.dorlevan.nxdroid.app.wall.cards.SurveyCard;
import ch.dorlevan.nxdroid.app.wall.cards.TaskKillersCard;
import ch.dorlevan.nxdroid.app.wall.cards.UnwantedCardsRemovalCard;
import ch.dorlevan.nxdroid.app.wall.cards.WallCard;
import ch.dorlevan.nxdroid.app.wall.cards.WeeklyDataCard;
import ch.dorlevan.nxdroid.wall.logic.CardType;

import java.util.HashMap;

public final class CardFactoryRegistry {

    /**
     * Creation contract shared by every card factory. The caller supplies the parent and inflater
     * for building the view, plus the fragment manager for cards that need to show fragments or
     * dialogs.
     */
    public interface CardViewFactory {
         public WallCard createCard(ViewGroup parent, LayoutInflater inflater, android.support.v4.app.FragmentManager fragmentManager);
    }

    /**
     * Package-private, so other classes in this package can read it directly. Keys are CardType
     * values and values are stateless-looking factory instances. Each key is put once below; a
     * second put for the same key would silently replace the earlier factory.
     */
    HashMap<CardType, CardViewFactory> factories = new HashMap<CardType, CardViewFactory>();

    /**
     * Registration order has no effect because a HashMap does not keep insertion order. Only the
     * key-to-factory pairing matters. A new card type needs a line here, or lookups for it will
     * find no factory.
     */
    public CardFactoryRegistry() {
        factories.put(CardType.SuggestSpeedTest, new SpeedTestCard.Factory());
        factories.put(CardType.ConfigureDataPlan, new ConfigureDataPlanCard.ConfigureDataPlanFactory());
        factories.put(CardType.WeeklyDataUsage, new WeeklyDataCard.WeeklyDataCardFactory());
        factories.put(CardType.MonthlyDataUsage, new MonthlyDataUsageCard.Factory());
        factories.put(CardType.High2GUsage, new High2GUsageCard.Factory());
        factories.put(CardType.High4GUsage, new High4GUsageCard.Factory());
        factories.put(CardType.DataPlanAlert, new DataPlanAlertCard.DataPlanAlertFactory());
        factories.put(CardType.LowStorage, new LowStorageCard.Factory());
        factories.put(CardType.RemoveUnwantedCards, new UnwantedCardsRemovalCard.Factory());
        factories.put(CardType.DataPlanInformation, new DataPlanInformationCard.DataPlanInformationFactory());
        factories.put(CardType.AllCardsDisabled, new AllCardsDisabledCard.AllCardsDisabledFactory());
        factories.put(CardType.BatteryDrainage, new BatteryDrainageCard.BatteryDrainageFactory());
        factories.put(CardType.DataPlanThreshold, new DataPlanThresholdCard.DataPlanThresholdFactory());
        factories.put(CardType.DontShowCardsAgain, new DontShowCardsAgainCard.DontShowCardsAgainFactory());
        factories.put(CardType.TaskKillerInstalled, new TaskKillersCard.TaskKillersCardFactory());
        factories.put(CardType.NoConnectivity, new NoConnectivityCard.Factory());
        factories.put(CardType.PredictDataPlanUsage, new PredictDataPlanUsageCard.Factory());
        factories.put(CardType.Survey, new SurveyCard.Factory());
        factories.put(CardType.AutoAppUpdates, new AutoUpdateAppsCard.AutoUpdateAppsFactory());
    }

}
