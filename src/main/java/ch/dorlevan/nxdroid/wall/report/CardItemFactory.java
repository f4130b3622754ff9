/*
 * Turns a stored card into its display item by looking up the creator for its CardType in the
 * creators map and calling create. Each creator gets the shared CardEntity, which supplies the
 * card id and timestamp, and a CardDBLogic. Most creators cast that CardDBLogic to their
 * type-specific subclass, load their own row by id, and copy the row's fields into the matching
 * CardItem constructor. Creators for cards with no extra data ignore both the database and the id.
 * The constructor fills the map once, with a separate stateless creator instance for each type.
 */
package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.AllCardsDisabledEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.BatteryDrainageEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.CallDropEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.CallFailEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.CardEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.DataPlanAlertEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.DataPlanInformationEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.DataPlanThresholdEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.High2GUsageEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.High4GUsageEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.HighBackgroundTrafficEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.LowStorageEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.MonthlyDataUsageEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.MonthlyMostUsedAppEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.NoConnectivityEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.PdpDropEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.PdpFailEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.PredictDataPlanUsageEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.SurveyEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.WeeklyDataUsageEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.WeeklyMostUsedAppEntity;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.AllCardsDisabledDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.BatteryDrainageDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.CallDropDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.CallFailDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.CardDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.ConfigureDataPlanDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.DataPlanAlertDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.DataPlanInformationDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.DataPlanThresholdDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.High2GUsageDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.High4GUsageDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.HighBackgroundTrafficDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.LowStorageDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.MonthlyDataUsageDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.MonthlyMostUsedAppDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.NoConnectivityDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.PdpDropDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.PdpFailDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.PredictDataPlanUsageDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.SurveyDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.WeeklyDataUsageDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.WeeklyMostUsedAppDBLogic;

import java.util.HashMap;

/**
 * Creates {@code CardItem}s.
 */
public final class CardItemFactory {

	/**
	 * Interface for a {@code CardItem} creator.
	 */
	public interface CardItemCreator {

		/**
		 * Builds the item for one card. cardEntity supplies the id and timestamp, db must be the
		 * subclass that the creator casts to, and id selects the row to load. Example: the
		 * CallDrop creator called with id 42 casts db to CallDropDBLogic, loads row 42 and returns
		 * a CallDropCardItem with cardEntity's id and timestamp and that row's reason.
		 */
		CardItem create(CardEntity cardEntity, CardDBLogic db, int id);

	}

	/**
	 * Unlike most creators, this one takes the card id from the loaded AllCardsDisabledEntity
	 * rather than from cardEntity, so the result depends on the row that loadCard returns for id.
	 */
	private static final class AllCardsDisabledCreator implements CardItemCreator {

		AllCardsDisabledCreator() {

		}

		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int id) {
			// The cast throws ClassCastException if the caller passes the DB logic of another card
			// type; callers must pair each type with its own DB logic. The same holds for every
			// creator that casts db.
			final AllCardsDisabledDBLogic db2 = (AllCardsDisabledDBLogic) db;
			final AllCardsDisabledEntity entity = db2.loadCard(id);
			return new AllCardsDisabledCardItem(entity.getCardId(), cardEntity.getTimestamp());
		}

	}

	/**
	 * No stored row is needed here: db and id are never read, so any value for them, including
	 * null, gives the same item.
	 */
	private static final class AutoAppUpdatesCreator implements CardItemCreator {

		AutoAppUpdatesCreator() {

		}

		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int id) {
			return new AutoAppUpdatesCardItem(cardEntity.getCardId(), cardEntity.getTimestamp());
		}

	}

	/**
	 * The row's initial battery level, end battery level and period are passed positionally, in
	 * the order the BatteryDrainageCardItem constructor declares them.
	 */
	private static final class BatteryDrainageCreator implements CardItemCreator {

		BatteryDrainageCreator() {

		}

		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int id) {
			final BatteryDrainageDBLogic db2 = (BatteryDrainageDBLogic) db;
			final BatteryDrainageEntity entity = db2.loadCard(id);
			return new BatteryDrainageCardItem(cardEntity.getCardId(), cardEntity.getTimestamp(), entity.getInitBattery(),
					entity.getEndBattery(), entity.getPeriod());
		}

	}

	/**
	 * Loads the call drop row and carries only its reason, together with the card's id and
	 * timestamp.
	 */
	private static final class CallDropCreator implements CardItemCreator {

		CallDropCreator() {

		}

		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int id) {
			final CallDropDBLogic db2 = (CallDropDBLogic) db;
			final CallDropEntity entity = db2.loadCard(id);
			return new CallDropCardItem(cardEntity.getCardId(), cardEntity.getTimestamp(), entity.getReason());
		}

	}

	/**
	 * Has the same shape as the call drop creator, but loads through CallFailDBLogic and builds a
	 * CallFailCardItem.
	 */
	private static final class CallFailCreator implements CardItemCreator {

		CallFailCreator() {

		}

		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int id) {
			final CallFailDBLogic db2 = (CallFailDBLogic) db;
			final CallFailEntity entity = db2.loadCard(id);
			return new CallFailCardItem(cardEntity.getCardId(), cardEntity.getTimestamp(), entity.getReason());
		}

	}

	/**
	 * db is cast before loadCard is called, so it must be a ConfigureDataPlanDBLogic or a
	 * ClassCastException is thrown. The item itself gets only the card's id and timestamp.
	 */
	private static final class ConfigureDataPlanCreator implements CardItemCreator {

		ConfigureDataPlanCreator() {

		}

		@Override
		public final CardItem create(CardEntity entity, CardDBLogic db, int cardID) {
			((ConfigureDataPlanDBLogic) db).loadCard(cardID);
			return new ConfigureDataPlanCardItem(entity.getCardId(), entity.getTimestamp());
		}
	}

	/**
	 * The parameters have different names from the other creators but play the same roles; only
	 * the entity's id and timestamp go into the item.
	 */
	private static final class ConnectivityTestSuggestionNoConnectivityCreator implements CardItemCreator {

		ConnectivityTestSuggestionNoConnectivityCreator() {

		}

		@Override
		public final CardItem create(CardEntity anEntity, CardDBLogic aDatabase, int aCardId) {
			return new ConnectivityTestSuggestionNoConnectivityCardItem(anEntity.getCardId(), anEntity.getTimestamp());
		}

	}

	private static final class DataPlanAlertCreator implements CardItemCreator {

		DataPlanAlertCreator() {

		}

		/**
		 * Passes consumed data, the monthly plan, days left in the cycle and days in the cycle, in
		 * the order the DataPlanAlertItem constructor takes them.
		 */
		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int id) {
			final DataPlanAlertDBLogic db2 = (DataPlanAlertDBLogic) db;
			final DataPlanAlertEntity entity = db2.loadCard(id);
			return new DataPlanAlertItem(cardEntity.getCardId(), cardEntity.getTimestamp(), entity.getDataConsumed(),
					entity.getMonthlyDataPlan(), entity.getDaysLeftFromCycle(), entity.getDaysInCycle());
		}

	}

	private static final class DataPlanInformationCreator implements CardItemCreator {

		DataPlanInformationCreator() {

		}

		/**
		 * Passes the plan size in bytes and the plan's first day from the loaded row.
		 */
		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int id) {
			final DataPlanInformationDBLogic db2 = (DataPlanInformationDBLogic) db;
			final DataPlanInformationEntity entity = db2.loadCard(id);
			return new DataPlanInformationCardItem(cardEntity.getCardId(), cardEntity.getTimestamp(), entity.getMonthlyPlanBytes(),
					entity.getMonthlyPlanFirstDay());
		}

	}

	/**
	 * Takes the same four values as the data plan alert creator, in the same order, and adds the
	 * row's data threshold as a fifth argument.
	 */
	private static final class DataPlanThresholdCreator implements CardItemCreator {

		DataPlanThresholdCreator() {

		}

		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int id) {
			final DataPlanThresholdDBLogic db2 = (DataPlanThresholdDBLogic) db;
			final DataPlanThresholdEntity entity = db2.loadCard(id);
			return new DataPlanThresholdItem(cardEntity.getCardId(), cardEntity.getTimestamp(), entity.getDataConsumed(),
					entity.getMonthlyDataPlan(), entity.getDaysLeftFromCycle(), entity.getDaysInCycle(), entity.getDataThreshold());
		}

	}

	/**
	 * Uses no stored row; db and id are never read.
	 */
	private static final class DontShowCardsAgainCreator implements CardItemCreator {

		DontShowCardsAgainCreator() {

		}

		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int id) {
			return new DontShowCardsAgainItem(cardEntity.getCardId(), cardEntity.getTimestamp());
		}

	}

	/**
	 * Passes the seconds spent on 2G, 3G and 4G, then the timeframe. The High4G creator sends the
	 * same four values in the same order; only the DB logic it loads through and the item class
	 * differ.
	 */
	private static final class High2GUsageCreator implements CardItemCreator {

		High2GUsageCreator() {

		}

		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int id) {
			final High2GUsageDBLogic db2 = (High2GUsageDBLogic) db;
			final High2GUsageEntity entity = db2.loadCard(id);
			return new High2GUsageCardItem(cardEntity.getCardId(), cardEntity.getTimestamp(), entity.getSeconds2G(),
					entity.getSeconds3G(), entity.getSeconds4G(), entity.getTimeframe());
		}

	}

	private static final class High4GUsageCreator implements CardItemCreator {

		High4GUsageCreator() {

		}

		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int id) {
			final High4GUsageDBLogic db2 = (High4GUsageDBLogic) db;
			final High4GUsageEntity entity = db2.loadCard(id);
			return new High4GUsageCardItem(cardEntity.getCardId(), cardEntity.getTimestamp(), entity.getSeconds2G(),
					entity.getSeconds3G(), entity.getSeconds4G(), entity.getTimeframe());
		}

	}

	/**
	 * Passes the app name, background traffic consumed, foreground seconds, timeframe and data
	 * plan from the row, in that positional order.
	 */
	private static final class HighBackgroundTrafficCreator implements CardItemCreator {

		HighBackgroundTrafficCreator() {

		}

		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int id) {
			final HighBackgroundTrafficDBLogic db2 = (HighBackgroundTrafficDBLogic) db;
			final HighBackgroundTrafficEntity entity = db2.loadCard(id);
			return new HighBackgroundTrafficCardItem(cardEntity.getCardId(), cardEntity.getTimestamp(), entity.getAppName(),
					entity.getBackgroundTrafficConsumed(), entity.getSecondsForeground(), entity.getTimeFrame(), entity.getDataPlan());
		}

	}

	/**
	 * Passes free storage before total storage; swapping them would reverse what the item reports.
	 */
	private static final class LowStorageCreator implements CardItemCreator {

		LowStorageCreator() {

		}

		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int id) {
			final LowStorageDBLogic db2 = (LowStorageDBLogic) db;
			final LowStorageEntity entity = db2.loadCard(id);
			return new LowStorageCardItem(cardEntity.getCardId(), cardEntity.getTimestamp(), entity.getFreeStorage(), entity
					.getTotalStorage());
		}

	}

	/**
	 * Loads through loadMonthlyDataUsage rather than loadCard. It passes start, end, use start,
	 * consumed and data plan in that order.
	 */
	private static final class MonthlyDataUsageCreator implements CardItemCreator {

		MonthlyDataUsageCreator() {

		}

		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int id) {
			final MonthlyDataUsageDBLogic db2 = (MonthlyDataUsageDBLogic) db;
			final MonthlyDataUsageEntity entity = db2.loadMonthlyDataUsage(id);
			return new MonthlyDataUsageCardItem(cardEntity.getCardId(), cardEntity.getTimestamp(), entity.getStart(),
					entity.getEnd(), entity.getUseStart(), entity.getConsumed(), entity.getDataPlan());
		}

	}

	/**
	 * Passes the app name and foreground seconds, then background and foreground cellular traffic,
	 * then background and foreground Wi-Fi traffic. The weekly creator uses the same argument
	 * order.
	 */
	private static final class MonthlyMostUsedAppCreator implements CardItemCreator {

		MonthlyMostUsedAppCreator() {

		}

		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int id) {
			final MonthlyMostUsedAppDBLogic db2 = (MonthlyMostUsedAppDBLogic) db;
			final MonthlyMostUsedAppEntity entity = db2.loadMonthlyMostUsedApp(id);
			return new MonthlyMostUsepAppCardItem(cardEntity.getCardId(), cardEntity.getTimestamp(), entity.getAppName(),
					entity.getForegroundSeconds(), entity.getBackgroundCellularTraffic(), entity.getForegroundCellularTraffic(), entity
							.getBackgroundWifiTraffic(), entity.getForegroundWifiTraffic());
		}

	}

	/**
	 * Registry from card type to its creator, filled by the constructor. The field is public and
	 * not final, so other code can read, replace or add entries. A lookup for a type with no entry
	 * gets null from HashMap.get.
	 */
	public HashMap<CardType, CardItemFactory.CardItemCreator> creators;

	/**
	 * Loads through loadNoConnectivity and carries only the row's period into the item.
	 */
	private static final class NoConnectivityCreator implements CardItemCreator {

		NoConnectivityCreator() {

		}

		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int id) {
			final NoConnectivityDBLogic db2 = (NoConnectivityDBLogic) db;
			final NoConnectivityEntity entity = db2.loadNoConnectivity(id);
			return new NoConnectivityCardItem(cardEntity.getCardId(), cardEntity.getTimestamp(), entity.getPeriod());
		}
	}

	/**
	 * Loads through loadPdpDrop and passes the row's reason, then its process.
	 */
	private static final class PdpDropCreator implements CardItemCreator {

		PdpDropCreator() {

		}

		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int id) {
			final PdpDropEntity entity = ((PdpDropDBLogic) db).loadPdpDrop(id);
			return new PdpDropCardItem(cardEntity.getCardId(), cardEntity.getTimestamp(), entity.getReason(), entity.getProcess());
		}

	}

	/**
	 * Has the same shape as the PDP drop creator, but loads through loadPdpFail and builds a
	 * PdpFailCardItem.
	 */
	private static final class PdpFailCreator implements CardItemCreator {

		PdpFailCreator() {

		}

		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int id) {
			final PdpFailEntity entity = ((PdpFailDBLogic) db).loadPdpFail(id);
			return new PdpFailCardItem(cardEntity.getCardId(), cardEntity.getTimestamp(), entity.getReason(), entity.getProcess());
		}

	}

	/**
	 * Passes consumed, start, data plan, the good-prediction flag, the estimated day and the
	 * estimated consumption, matching the PredictDataPlanUsageCardItem constructor order.
	 */
	private static final class PredictDataPlanUsageCreator implements CardItemCreator {

		PredictDataPlanUsageCreator() {

		}

		@Override
		public final CardItem create(CardEntity entity, CardDBLogic db, int cardID) {
			final PredictDataPlanUsageEntity predictEntity = ((PredictDataPlanUsageDBLogic) db).loadPredictDataPlanUsage(cardID);
			return new PredictDataPlanUsageCardItem(entity.getCardId(), entity.getTimestamp(), predictEntity.getConsumed(), predictEntity
					.getStart(), predictEntity.getDataPlan(), predictEntity.getIsGoodPrediction(), predictEntity.getEstimatedDay(),
					predictEntity.getEstimatedConsumption());
		}
	}

	/**
	 * Uses no stored row; only the card's id and timestamp reach the item.
	 */
	private static final class RemoveUnwantedCardsCreator implements CardItemCreator {

		RemoveUnwantedCardsCreator() {

		}

		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int id) {
			return new RemoveUnwantedCardItem(cardEntity.getCardId(), cardEntity.getTimestamp());
		}

	}

	/**
	 * Uses no stored row; db and cardId are never read.
	 */
	private static final class SpeedTestSuggestion4gCreator implements CardItemCreator {

		SpeedTestSuggestion4gCreator() {

		}

		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int cardId) {
			return new SpeedTestSuggestion4gCardItem(cardEntity.getCardId(), cardEntity.getTimestamp());
		}
	}

	/**
	 * Uses no stored row; this is the non-4G counterpart of the creator above and is registered
	 * under SuggestSpeedTest.
	 */
	private static final class SpeedTestSuggestionCreator implements CardItemCreator {

		SpeedTestSuggestionCreator() {

		}

		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int cardId) {
			return new SpeedTestSuggestionCardItem(cardEntity.getCardId(), cardEntity.getTimestamp());
		}
	}

	/**
	 * Loads the survey row only to carry its survey hash into the item.
	 */
	private static final class SurveyCreator implements CardItemCreator {

		SurveyCreator() {

		}

		@Override
		public final CardItem create(CardEntity entity, CardDBLogic db, int cardId) {
			final SurveyEntity surveyEntity = ((SurveyDBLogic) db).loadSurvey(cardId);

			return new SurveyItem(entity.getCardId(), entity.getTimestamp(), surveyEntity.getSurveyHash());
		}
	}

	/**
	 * Uses no stored row. It is registered under CardType.TaskKillerInstalled, which is the key
	 * callers must look up.
	 */
	private static final class TaskKillerCreator implements CardItemCreator {

		TaskKillerCreator() {

		}

		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int id) {
			return new TaskKillerCardItem(cardEntity.getCardId(), cardEntity.getTimestamp());
		}

	}

	/**
	 * Loads through loadWeeklyDataUsage and passes the day in the cycle, days in the cycle, data
	 * consumed this week, data consumed so far and the data plan.
	 */
	private static final class WeeklyDataUsageCreator implements CardItemCreator {

		WeeklyDataUsageCreator() {

		}

		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int id) {
			final WeeklyDataUsageDBLogic db2 = (WeeklyDataUsageDBLogic) db;
			final WeeklyDataUsageEntity entity = db2.loadWeeklyDataUsage(id);
			return new WeeklyDataUsageCardItem(cardEntity.getCardId(), cardEntity.getTimestamp(), entity.getDayInCycle(), entity
					.getDaysInCycle(), entity.getConsumedWeek(), entity.getConsumedUntilNow(), entity.getDataPlan());
		}

	}

	/**
	 * Loads through loadWeeklyMostUsedApp and passes the app fields in the same order as the
	 * monthly creator.
	 */
	private static final class WeeklyMostUsedAppCreator implements CardItemCreator {

		WeeklyMostUsedAppCreator() {

		}

		@Override
		public final CardItem create(CardEntity cardEntity, CardDBLogic db, int id) {
			final WeeklyMostUsedAppDBLogic db2 = (WeeklyMostUsedAppDBLogic) db;
			final WeeklyMostUsedAppEntity entity = db2.loadWeeklyMostUsedApp(id);
			return new WeeklyMostUsepAppCardItem(cardEntity.getCardId(), cardEntity.getTimestamp(), entity.getAppName(), entity
					.getForegroundSeconds(), entity.getBackgroundCellularTraffic(), entity.getForegroundCellularTraffic(), entity
					.getBackgroundWifiTraffic(), entity.getForegroundWifiTraffic());
		}

	}

	/**
	 * Instantiates a new card item factory.
	 */
	public CardItemFactory() {
		// Each put binds one type to one creator. Putting the same type twice would keep only the
		// later creator, because HashMap replaces the value for an existing key.
		creators = new HashMap<CardType, CardItemFactory.CardItemCreator>();
		creators.put(CardType.BatteryDrainage, new BatteryDrainageCreator());
		creators.put(CardType.ConfigureDataPlan, new ConfigureDataPlanCreator());
		creators.put(CardType.LowStorage, new LowStorageCreator());
		creators.put(CardType.MonthlyDataUsage, new MonthlyDataUsageCreator());
		creators.put(CardType.WeeklyDataUsage, new WeeklyDataUsageCreator());
		creators.put(CardType.SuggestConnectivityTestNoConnectivity, new ConnectivityTestSuggestionNoConnectivityCreator());
		creators.put(CardType.SuggestSpeedTest, new SpeedTestSuggestionCreator());
		creators.put(CardType.SuggestSpeedTest4G, new SpeedTestSuggestion4gCreator());
		creators.put(CardType.PdpDrop, new PdpDropCreator());
		creators.put(CardType.PdpFail, new PdpFailCreator());
		creators.put(CardType.DataPlanInformation, new DataPlanInformationCreator());
		creators.put(CardType.CallDrop, new CallDropCreator());
		creators.put(CardType.CallFail, new CallFailCreator());
		creators.put(CardType.DataPlanAlert, new DataPlanAlertCreator());
		creators.put(CardType.High2GUsage, new High2GUsageCreator());
		creators.put(CardType.High4GUsage, new High4GUsageCreator());
		creators.put(CardType.HighBackgroundTraffic, new HighBackgroundTrafficCreator());
		creators.put(CardType.MonthlyMostUsedApp, new MonthlyMostUsedAppCreator());
		creators.put(CardType.WeeklyMostUsedApp, new WeeklyMostUsedAppCreator());
		creators.put(CardType.RemoveUnwantedCards, new RemoveUnwantedCardsCreator());
		creators.put(CardType.AllCardsDisabled, new AllCardsDisabledCreator());
		creators.put(CardType.DataPlanThreshold, new DataPlanThresholdCreator());
		creators.put(CardType.DontShowCardsAgain, new DontShowCardsAgainCreator());
		creators.put(CardType.TaskKillerInstalled, new TaskKillerCreator());
		creators.put(CardType.NoConnectivity, new NoConnectivityCreator());
		creators.put(CardType.PredictDataPlanUsage, new PredictDataPlanUsageCreator());
		creators.put(CardType.Survey, new SurveyCreator());
		// A type with no put in this list gets null from the map, so a new card type needs both a
		// creator class and an entry here.
		creators.put(CardType.AutoAppUpdates, new AutoAppUpdatesCreator());
	}
}
