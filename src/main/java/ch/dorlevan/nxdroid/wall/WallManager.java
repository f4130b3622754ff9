/*
 * Builds and runs a single card wall for the app. create() wires one WallManager from parsed card
 * preferences, the card and killer databases, a shared Services bundle, one DB-logic and
 * card-logic pair per card type, and a set of monitors that feed events into the CardAgent. UI
 * requests such as remove, restore and list are queued on a single-thread executor. They take the
 * mainDb monitor for every database access and answer an IWallCardDelegate only if the job was not
 * interrupted. Enabling and disabling card types run on a second single-thread executor and change
 * the agent's listener lists, while a Timer-driven purge trims visible cards beyond a stored
 * threshold.
 */
package ch.dorlevan.nxdroid.wall;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import ch.dorlevan.log.Logger;
import ch.dorlevan.log.impl.NullLogger;
import ch.dorlevan.nxdroid.core.LoggerRegistry;
import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.logging2.RotatingFileLog;
import ch.dorlevan.nxdroid.wall.scheduling.CardRegistry;
import ch.dorlevan.nxdroid.wall.scheduling.Component;
import ch.dorlevan.nxdroid.wall.scheduling.ContextHolder;
import ch.dorlevan.nxdroid.wall.scheduling.PackageTracker;
import ch.dorlevan.nxdroid.wall.scheduling.SystemClock2;
import ch.dorlevan.nxdroid.wall.scheduling.TaskKillerUpdater;
import ch.dorlevan.nxdroid.wall.scheduling.TimeSource;
import ch.dorlevan.nxdroid.wall.connector.SignalSource;
import ch.dorlevan.nxdroid.wall.connector.SignalSourceImpl;
import ch.dorlevan.nxdroid.wall.connector.TrafficSource;
import ch.dorlevan.nxdroid.wall.connector.TrafficSourceImpl;
import ch.dorlevan.nxdroid.wall.connector.impl.AbstractConnector;
import ch.dorlevan.nxdroid.wall.connector.impl.AppSettingsConnector;
import ch.dorlevan.nxdroid.wall.connector.impl.ConnectivityTestConnector;
import ch.dorlevan.nxdroid.wall.connector.impl.FirstTimeConnector;
import ch.dorlevan.nxdroid.wall.connector.impl.PackageEventsConnector;
import ch.dorlevan.nxdroid.wall.connector.impl.ProcessConnector;
import ch.dorlevan.nxdroid.wall.connector.impl.RemoteCardConnector;
import ch.dorlevan.nxdroid.wall.connector.impl.ReportConnector;
import ch.dorlevan.nxdroid.wall.connector.impl.SpeedTestConnector;
import ch.dorlevan.nxdroid.wall.connector.impl.SystemMonitor;
import ch.dorlevan.nxdroid.wall.logic.CardAgent;
import ch.dorlevan.nxdroid.wall.logic.CardCategory;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.PeriodicCard;
import ch.dorlevan.nxdroid.wall.logic.Triggered;
import ch.dorlevan.nxdroid.wall.logic.impl.AllCardsDisabledCardLogic;
import ch.dorlevan.nxdroid.wall.logic.impl.AutoAppUpdatesCardLogic;
import ch.dorlevan.nxdroid.wall.logic.impl.BatteryDrainageCardLogic;
import ch.dorlevan.nxdroid.wall.logic.impl.ConfigureDataPlanCardLogic;
import ch.dorlevan.nxdroid.wall.logic.impl.DataPlanAlertCardLogic;
import ch.dorlevan.nxdroid.wall.logic.impl.DataPlanInformationCardLogic;
import ch.dorlevan.nxdroid.wall.logic.impl.DataPlanThresholdCardLogic;
import ch.dorlevan.nxdroid.wall.logic.impl.DontShowCardsAgainCardLogic;
import ch.dorlevan.nxdroid.wall.logic.impl.LowStorageCardLogic;
import ch.dorlevan.nxdroid.wall.logic.impl.MonthlyDataUsageCardLogic;
import ch.dorlevan.nxdroid.wall.logic.impl.NoConnectivityCardLogic;
import ch.dorlevan.nxdroid.wall.logic.impl.PredictDataPlanUsageCardLogic;
import ch.dorlevan.nxdroid.wall.logic.impl.SurveyCardLogic;
import ch.dorlevan.nxdroid.wall.logic.impl.TaskKillerInstalledCardLogic;
import ch.dorlevan.nxdroid.wall.logic.impl.WeeklyDataUsageCardLogic;
import ch.dorlevan.nxdroid.wall.mock.MockManager;
import ch.dorlevan.nxdroid.wall.accessors.mock.CalendarClock;
import ch.dorlevan.nxdroid.wall.accessors.mock.ComponentHolder;
import ch.dorlevan.nxdroid.wall.accessors.mock.DailyTrafficStore;
import ch.dorlevan.nxdroid.wall.accessors.mock.DataPlanSettings;
import ch.dorlevan.nxdroid.wall.accessors.mock.PreferencesStore;
import ch.dorlevan.nxdroid.wall.notifications.CardReportHandler;
import ch.dorlevan.nxdroid.wall.persistence.CardDatabase;
import ch.dorlevan.nxdroid.wall.persistence.KillerDatabase;
import ch.dorlevan.nxdroid.wall.persistence.SettingsStore;
import ch.dorlevan.nxdroid.wall.persistence.SharedPreferencesSettings;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.CardEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.CardTypeEntity;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.AllCardsDisabledDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.AutoAppUpdatesDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.BatteryDrainageDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.CardDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.ConfigureDataPlanDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.DataPlanAlertDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.DataPlanInformationDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.DataPlanThresholdDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.DontShowCardsAgainDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.LowStorageDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.MainDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.MonthlyDataUsageDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.NoConnectivityDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.PredictDataPlanUsageDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.SurveyDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.TaskKillerInstalledDBLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.WeeklyDataUsageDBLogic;
import ch.dorlevan.nxdroid.wall.report.CardItem;
import ch.dorlevan.nxdroid.wall.report.CardItemFactory;
import ch.dorlevan.nxdroid.wall.report.CardTypeItem;
import ch.dorlevan.persistence.Query;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;
import ch.dorlevan.util.DateFormats;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Serves both as the wall API for the UI and as the delegate that card DB logics call when cards
 * are added or removed; the wiring fields are assigned inside create(), so instances should only
 * come from there.
 */
public final class WallManager implements IWall, CardDBLogic.Delegate {
	/**
	 * Assigned once, under the class lock in create(); it stays null while the wall API is
	 * disabled in NxConfig, and the static log() methods dereference it, so they need create() to
	 * have built it.
	 */
	public static WallManager instance; // Singleton

	public CardAgent logicManager;
	public CardReportHandler notifier;
	public NewCardNotifier newCardNotifier;
	public Services services;
	public TaskKillerUpdater scheduler;
	public PackageTracker packageTracker;
	public HashMap<String, AbstractConnector> monitors;
	/**
	 * Volatile because executor threads and DB-logic callbacks read it while setCardDelegate
	 * replaces it; readers copy it into a local before the null check.
	 */
	public volatile IWallCardDelegate cardDelegate;
	/**
	 * Also used as the lock for card data: each access to the card and card-type tables in this
	 * class synchronizes on this object, and registerCardLogic does nothing while it is still
	 * null.
	 */
	MainDBLogic mainDb;
	/**
	 * A type has no entry here when a loaded registry hides it or its reflective construction
	 * failed, so lookups by type may return null.
	 */
	public HashMap<CardType, CardDBLogic> cardDbLogics;
	/**
	 * Has an entry only when the matching DB logic exists, so a type can appear in cardDbLogics
	 * but be absent here.
	 */
	public HashMap<CardType, CardLogic> cardLogics;
	public WallLogger logger;

	private CardItemFactory reportFactory;

	/**
	 * Raw XML card preferences passed to create(); parsed at most once into the CardRegistry
	 * singleton.
	 */
	private String initConfig;

	private Settings settings;
	private MockManager debugSource;
	/**
	 * True only after every mock source was built; isMockEnabled() reports it.
	 */
	private boolean mockEnabled;

	public NxCore coreContext;

	public Timer purgeTimer;

	/**
	 * Registers a rotating file log under the name "wall" in both logger maps of the app's
	 * LoggerRegistry before wrapping it, so this class and the registry write to the same log.
	 */
	private WallManager(NxCore context, String initPersistedPrefs) {
		this.coreContext = context;
		LoggerRegistry registry = this.coreContext.appContext;
		File logDir = this.coreContext.context.getDir("logs", 0);
		RotatingFileLog wallLog = new RotatingFileLog(logDir, "wall.log", 5242880L, "WALL");
		registry.loggersByName.put("wall", wallLog);
		registry.activeLoggers.put("wall", wallLog);
		this.logger = new WallLogger(wallLog);
		this.initConfig = initPersistedPrefs;
	}

	public static WallManager getInstance() {
		return instance;
	}

	/**
	 * Returns the existing instance, or null while the wall API is disabled. Order matters: the
	 * registry is parsed before card registration because hidden types are skipped there; mainDb
	 * must exist before registerCardLogic; services is filled before monitors start; and the card
	 * logics are registered before registerListeners runs.
	 */
	public static WallManager create(NxCore context, String initPersistedPrefs) {

		synchronized (WallManager.class) {
			if (instance == null && NxConfig.wallAPIEnabled) {
				instance = new WallManager(context, initPersistedPrefs);

				// Card preferences are parsed only once
				if (CardRegistry.getInstance().version < 0) {
					try {
						CardRegistry registry = CardRegistry.getInstance();
						String config = instance.initConfig;
						// Sentinel values: the handler is expected to overwrite version and fill
						// cardVisibilities. If either stays untouched, the checks below throw, and
						// the catch only logs, leaving version at -1. Every hidden-type filter in
						// this class needs version > 0, so all filtering is then off.
						registry.version = -1;
						registry.cardVisibilities = new HashMap<>();
						// The handler matches element local names, which a parser only reports
						// when it processes namespaces.
						SAXParserFactory parserFactory = SAXParserFactory.newInstance();
						parserFactory.setNamespaceAware(true);
						XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
						xmlReader.setContentHandler(registry.new CardXmlHandler((byte) 0));
						xmlReader.parse(new InputSource(new StringReader(config)));
						if (registry.version == -1)
							throw new Exception("\"version\" value is mandatory");
						if (registry.cardVisibilities.isEmpty())
							throw new Exception("\"cards\" array is mandatory");
					} catch (Exception e) {
						log("InitCardPreferences exception. (" + e.getMessage() + ")");
					}
				}

				// Supplies the shared card and card-type stores for mainDb and, per type, the
				// optional dedicated stores that registerCardLogic looks up.
				CardDatabase db = new CardDatabase(instance.coreContext.context);
				db.openDatabase();
				instance.mainDb = new MainDBLogic(db.cardStore, db.cardTypeStore);

				KillerDatabase killerDb = new KillerDatabase(instance.coreContext.context);
				killerDb.openDatabase();

				instance.services = instance.new Services();
				instance.settings = new Settings(instance.services);

				// init cards composer
				instance.notifier = new CardReportHandler(new NullLogger());
				instance.newCardNotifier = instance.new NewCardNotifier();
				instance.notifier.add(instance.newCardNotifier);

				instance.logicManager = new CardAgent(instance.services, instance.notifier);

				// Debug mode needs the core debug log level to be 0. On API 16 and up, where
				// READ_EXTERNAL_STORAGE exists, it also needs that permission granted. The
				// non-short-circuit & still runs the permission check when the level test has
				// already failed.
				boolean debugEligible = ch.dorlevan.nxdroid.core.SettingsStore.getDebugLogLevel() == 0;
				if (Build.VERSION.SDK_INT >= 16)
					debugEligible = debugEligible & ContextCompat.checkSelfPermission(instance.coreContext.context, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

				if (debugEligible) {
					// Load the mock config file
					try {
						// If MockManager or any mock source throws, the catch clears the mock
						// state and debugEligible, so the branch below then assigns all four
						// Services slots with platform sources, overwriting any mock ones already
						// set.
						instance.debugSource = new MockManager(instance.logicManager);
						instance.services.connectors = instance.services.new ConnectorPair(new DailyTrafficStore(instance.debugSource), new DataPlanSettings(instance.debugSource));
						instance.services.clock = new CalendarClock(instance.debugSource);
						instance.services.configSource = new ComponentHolder(instance.debugSource);
						instance.services.settingsStore = new PreferencesStore(instance.debugSource, instance.coreContext.context);
						instance.mockEnabled = true;
						instance.logger.log("Cards debug mode on");
					} catch (Exception e) {
						instance.debugSource = null;
						instance.mockEnabled = false;
						instance.logger.log("Cards debug file not found or malformed. " + e.getMessage());
						debugEligible = false;
					}
				}

				if (!debugEligible) {
					instance.services.connectors = instance.services.new ConnectorPair(new TrafficSourceImpl(instance.coreContext), new SignalSourceImpl(instance.coreContext.context));
					instance.services.clock = new SystemClock2();
					instance.services.configSource = new ContextHolder(instance.coreContext.context);
					instance.services.settingsStore = new SharedPreferencesSettings(instance.coreContext.context);
				}

				// set receivers

				instance.packageTracker = new PackageTracker(instance.coreContext.context);
				// The same tracker listens to core package events and is handed to the scheduler
				// below.
				instance.coreContext.subscribers.packageEventsSubscriber.addListener(instance.packageTracker);

				instance.scheduler = new TaskKillerUpdater(instance.services, killerDb.killerStore, instance.coreContext.appContext.logger, instance.logicManager, instance.packageTracker);
				instance.scheduler.scheduleNext();

				instance.cardDbLogics = new HashMap<CardType, CardDBLogic>();
				instance.cardLogics = new HashMap<CardType, CardLogic>();

				// Each call wires one card type to its DB-logic and card-logic classes. Types
				// hidden by a loaded registry get no entries, so they never register listeners or
				// produce card items.
				instance.registerCardLogic(db, BatteryDrainageDBLogic.class, BatteryDrainageCardLogic.class, CardType.BatteryDrainage);

				instance.registerCardLogic(db, LowStorageDBLogic.class, LowStorageCardLogic.class, CardType.LowStorage);
				instance.registerCardLogic(db, MonthlyDataUsageDBLogic.class, MonthlyDataUsageCardLogic.class, CardType.MonthlyDataUsage);
				instance.registerCardLogic(db, WeeklyDataUsageDBLogic.class, WeeklyDataUsageCardLogic.class, CardType.WeeklyDataUsage);
				instance.registerCardLogic(db, ConfigureDataPlanDBLogic.class, ConfigureDataPlanCardLogic.class, CardType.ConfigureDataPlan);
				instance.registerCardLogic(db, DataPlanInformationDBLogic.class, DataPlanInformationCardLogic.class, CardType.DataPlanInformation);
				instance.registerCardLogic(db, DataPlanAlertDBLogic.class, DataPlanAlertCardLogic.class, CardType.DataPlanAlert);
				instance.registerCardLogic(db, DataPlanThresholdDBLogic.class, DataPlanThresholdCardLogic.class, CardType.DataPlanThreshold);
				instance.registerCardLogic(db, AllCardsDisabledDBLogic.class, AllCardsDisabledCardLogic.class, CardType.AllCardsDisabled);
				instance.registerCardLogic(db, DontShowCardsAgainDBLogic.class, DontShowCardsAgainCardLogic.class, CardType.DontShowCardsAgain);
				instance.registerCardLogic(db, TaskKillerInstalledDBLogic.class, TaskKillerInstalledCardLogic.class, CardType.TaskKillerInstalled);
				instance.registerCardLogic(db, SurveyDBLogic.class, SurveyCardLogic.class, CardType.Survey);
				instance.registerCardLogic(db, PredictDataPlanUsageDBLogic.class, PredictDataPlanUsageCardLogic.class, CardType.PredictDataPlanUsage);
				instance.registerCardLogic(db, NoConnectivityDBLogic.class, NoConnectivityCardLogic.class, CardType.NoConnectivity);
				instance.registerCardLogic(db, AutoAppUpdatesDBLogic.class, AutoAppUpdatesCardLogic.class, CardType.AutoAppUpdates);

				// make sure all registered card listeners of present cards are
				// enabled ones.
				instance.registerListeners(instance.mainDb.getEnabledCardTypes());

				instance.reportFactory = new CardItemFactory();

				// The map keys are the names the mock config's monitors map uses to choose which
				// connectors start in debug mode.
				instance.monitors = new HashMap<String, AbstractConnector>();
				instance.monitors.put("SystemMonitor", new SystemMonitor(instance.logicManager, instance.coreContext));
				instance.monitors.put("EventMonitor", new ReportConnector(instance.logicManager, instance.coreContext));
				instance.monitors.put("SettingsMonitor", new AppSettingsConnector(instance.logicManager, instance.coreContext));
				instance.monitors.put("JobMonitor", new SpeedTestConnector(instance.logicManager, instance.coreContext));
				instance.monitors.put("ConnectivityMonitor", new ConnectivityTestConnector(instance.logicManager, instance.coreContext));
				instance.monitors.put("FirstTimeMonitor", new FirstTimeConnector(instance.logicManager, instance.coreContext));
				instance.monitors.put("PackageMonitor", new PackageEventsConnector(instance.logicManager, instance.coreContext));
				instance.monitors.put("ProcessMonitor", new ProcessConnector(instance.logicManager, instance.coreContext));
				instance.monitors.put("RemoteCardMonitor", new RemoteCardConnector(instance.logicManager, instance.coreContext.context));

				// Outside debug mode every connector starts. In debug mode only those whose key
				// maps to true in the mock config start, and a key missing from the config counts
				// as off.
				if (!debugEligible) {
					Iterator<String> iterator = instance.monitors.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						instance.monitors.get(key).start();
					}
				} else {
					HashMap<String, Boolean> debugFlags = instance.debugSource.config.monitors;
					Iterator<String> iterator = instance.monitors.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						if (debugFlags.containsKey(key) && debugFlags.get(key))
							instance.monitors.get(key).start();
					}
				}

				// Purge scheduling
				Date timerDate = new Date();
				// The stored timestamp is the first run time and the stored period is the repeat
				// interval. Timer.schedule throws IllegalArgumentException for a negative time or
				// a period of zero or less; the catch logs it and purging stays unscheduled. A
				// time already in the past makes the first run start at once.
				long schedule = instance.services.settingsStore.getPurgeTimestamp();
				long period = instance.services.settingsStore.getPurgePeriod();
				timerDate.setTime(schedule);
				try {
					instance.purgeTimer = new Timer();
					instance.purgeTimer.schedule(instance.new PurgeTask(), timerDate, period);
				} catch (Exception e) {
					instance.logger.log("Purge Period or Purge TimeStamp are less or equal 0 from Mock file. (" + e.getMessage() + ")");
				}
			}
		}

		return instance;
	}

	/**
	 * Returns null when the id is unknown or its type is hidden by a loaded registry. Otherwise
	 * the factory's creator for that type builds the item from the entity and the type's DB logic.
	 * It takes the mainDb lock itself, so requestCards can call it once per card without holding
	 * the lock.
	 */
	private CardItem buildCardItem(int cardId) {
		synchronized (mainDb) {
			CardEntity card = mainDb.findCard(cardId);
			CardItem item = null;

			if (card != null) {
				CardDBLogic cardDb = cardDbLogics.get(card.getType());
				if (!(CardRegistry.getInstance().version > 0 && CardRegistry.getInstance().getVisibility(card.getType()) == CardRegistry.CardVisibility.hidden))
					item = reportFactory.creators.get(card.getType()).create(card, cardDb, cardId);
			}

			return item;
		}
	}

	@SuppressWarnings("unchecked")
	private void registerCardLogic(CardDatabase db, Class dbLogicClass, Class cardLogicClass, CardType type) {
		CardDBLogic cardDbLogic = null;
		CardLogic cardLogic = null;

		if (mainDb != null)
			if (!(CardRegistry.getInstance().version > 0 && CardRegistry.getInstance().getVisibility(type) == CardRegistry.CardVisibility.hidden)) {

				// Database instantiation
				SizedCachedDao cardStore = db.cardStores.get(type);
				Constructor<? extends CardDBLogic> constructor = null;

				try {
					if (cardStore == null)
						constructor = dbLogicClass.getConstructor(MainDBLogic.class, CardDBLogic.Delegate.class);
					else
						constructor = dbLogicClass.getConstructor(MainDBLogic.class, CardDBLogic.Delegate.class, SizedCachedDao.class);
				} catch (NoSuchMethodException e) {
					log("Obtain constructor of " + dbLogicClass.getName() + " failed");
				}
				if (constructor != null)
					try {
						if (cardStore == null)
							cardDbLogic = constructor.newInstance(mainDb, this);
						else
							cardDbLogic = constructor.newInstance(mainDb, this, cardStore);
					} catch (Exception e) {
						log("New instance of " + dbLogicClass.getName() + " failed");
					}
				if (cardDbLogic != null && cardDbLogic.getClass() == dbLogicClass) {
					cardDbLogics.put(type, cardDbLogic);

					// Card Instantiation
					Constructor<? extends CardLogic> cardConstructor = null;
					try {
						cardConstructor = cardLogicClass.getConstructor(dbLogicClass, WallManager.class);
					} catch (NoSuchMethodException e) {
						log("Obtain constructor of " + cardLogicClass.getName() + " failed");
					}
					if (cardConstructor != null)
						try {
							cardLogic = cardConstructor.newInstance(cardDbLogic, this);
						} catch (Exception e) {
							log("New instance of " + cardLogicClass.getName() + " failed");
						}
					if (cardLogic != null)
						cardLogics.put(type, cardLogic);
				}
			}
	}

	/**
	 * Queues a job on the request executor. It synchronizes on this, as setCardDelegate does, so a
	 * job is never handed over while the executor field is being swapped. A rejection only prints
	 * the stack trace, and the job is lost.
	 */
	private synchronized void runAsync(Runnable job) {
		try {
			executor.execute(job);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Core size 0, maximum 1 and an unbounded queue: ThreadPoolExecutor starts one worker when
	 * none exists, so jobs run one at a time in the order submitted, and the thread exits after 5
	 * idle seconds.
	 */
	public ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r);
		}
	});

	/**
	 * Same single-thread shape as the request executor, but setCardDelegate never replaces or
	 * shuts it down, so enable and disable jobs survive a change of delegate.
	 */
	public ThreadPoolExecutor cardExecutor = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r);
		}
	});

	/**
	 * Static shortcuts to the instance's WallLogger for code that holds no reference to the
	 * manager.
	 */
	public static void log(String message) {
		instance.logger.log(message);
	}

	public static void log(Throwable e) {
		instance.logger.log(e);
	}

	/**
	 * Under agent.lock, adds each type's card logic to the agent: Triggered logics go into cards
	 * and PeriodicCard logics into periodics, skipping any already present. Periodics are rerun
	 * after each periodic addition. Types without a card logic, hidden ones included, are ignored,
	 * and a logic that implements both interfaces lands in both lists.
	 */
	private synchronized void registerListeners(List<CardType> types) {
		for (CardType type : types) {
			if (cardLogics.containsKey(type)) {
				CardAgent agent = logicManager;
				CardLogic card = cardLogics.get(type);
				synchronized (agent.lock) {
					if (card instanceof Triggered && !agent.cards.contains(card))
						agent.cards.add((Triggered) card);
					if (card instanceof PeriodicCard && !agent.periodics.contains(card)) {
						agent.periodics.add((PeriodicCard) card);
						agent.runPeriodics();
					}
				}
			}
		}
	}

	/**
	 * Mirrors registerListeners. Removing an element that is absent changes nothing, and periodics
	 * are rerun after each periodic removal.
	 */
	private synchronized void unregisterListeners(List<CardType> types) {
		for (CardType type : types) {
			CardLogic card = cardLogics.get(type);
			if (card != null) {
				CardAgent agent = logicManager;
				synchronized (agent.lock) {
					if (card instanceof Triggered)
						agent.cards.remove(card);
					if (card instanceof PeriodicCard) {
						agent.periodics.remove(card);
						agent.runPeriodics();
					}
				}
			}
		}
	}

	/**
	 * Runs on cardExecutor. It marks each non-hidden type as enabled in the card-type cache and
	 * flushes once. Listeners are registered only after the mainDb lock is released. A type with
	 * no stored entity is skipped without notice.
	 */
	@Override
	public void enableCardTypes(final List<CardType> types) {
		cardExecutor.execute(new Runnable() {
			@Override
			public void run() {

				synchronized (mainDb) {
					MainDBLogic cardDB = instance.mainDb;
					for (CardType type : types) {
						if (CardRegistry.getInstance().version > 0 && CardRegistry.getInstance().getVisibility(type) == CardRegistry.CardVisibility.hidden)
							continue;
						CardTypeEntity cte = cardDB.cardTypeDao.findOrLoad(Integer.valueOf(type.getValue()));
						if (cte != null) {
							cte.setEnabled(true);
							cardDB.cardTypeDao.cache(cte);
						}
					}
					cardDB.cardTypeDao.flush();
				}
				registerListeners(types);
			}
		});
	}

	/**
	 * Unlike enableCardTypes, this marks hidden types disabled too. After flushing and
	 * unregistering, it collects the enabled types that are not hidden. If visible cards remain
	 * but that list is empty, the agent receives AllCardsDisabled. Example: disabling the last two
	 * enabled types while three cards are visible sends the event; with no visible cards it does
	 * not.
	 */
	@Override
	public void disableCardTypes(final List<CardType> types) {
		cardExecutor.execute(new Runnable() {
			@Override
			public void run() {
				List<CardType> enabledValues;
				List<CardEntity> cardEntities;

				synchronized (mainDb) {
					MainDBLogic cardDB = instance.mainDb;
					for (CardType type : types) {
						CardTypeEntity cte = cardDB.cardTypeDao.findOrLoad(Integer.valueOf(type.getValue()));
						if (cte != null) {
							cte.setEnabled(false);
							cardDB.cardTypeDao.cache(cte);
						}

					}
					cardDB.cardTypeDao.flush();
					unregisterListeners(types);
					cardDB = instance.mainDb;
					Query query = new Query();
					// Selects every enabled card type; registry-hidden ones are dropped below
					// before counting what remains.
					query.addAndCondition(cardDB.cardTypeDao.newCriteria().equalTo(CardTypeEntity.ENABLED, Boolean.valueOf(true)));
					List<CardTypeEntity> mandatoryTypes = cardDB.findCardTypes(query);
					enabledValues = new ArrayList<CardType>();
					for (CardTypeEntity mandatorycte : mandatoryTypes) {
						CardType type = mandatorycte.getType();
						if (!(CardRegistry.getInstance().version > 0 && CardRegistry.getInstance().getVisibility(type) == CardRegistry.CardVisibility.hidden))
							enabledValues.add(type);
					}

					cardEntities = instance.mainDb.getVisibleCards();
				}

				// Checked after the mainDb lock is released, so delivering the event never holds
				// the database monitor.
				if (!cardEntities.isEmpty() && enabledValues.isEmpty()) {
					logicManager.deliver(new CardEvent(EventType.AllCardsDisabled, null));
					log("All cards disabled");
				}

			}
		});
	}

	/**
	 * Hides the card rather than deleting it and adds one to its type's hidden counter. The
	 * delegate is called first, only on success and only if the job was not interrupted. If the
	 * don't-show-again flag is not yet set and mainDb reports hidden card types, the agent
	 * receives DontShowCardsAgain and the flag is then set, which stops later dismissals from
	 * sending it again.
	 */
	@Override
	public void removeCard(final int cardId, final IWallCardDelegate delegate) {
		runAsync(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				boolean dontShowCardsAgain = false;
				synchronized (mainDb) {
					MainDBLogic cardDB = mainDb;
					CardEntity card = (CardEntity) cardDB.cardDao.findById(Integer.valueOf(cardId));
					if (card != null) {
						card.setVisible(false);
						CardTypeEntity cte = cardDB.cardTypeDao.findOrLoad(Integer.valueOf(card.getType().getValue()));
						if (cte != null)
							cte.setHidden(cte.getHidden().intValue() + 1);
						cardDB.cardDao.update(card);
						cardDB.cardTypeDao.cache(cte);
						cardDB.cardTypeDao.flush();
						log("Card dismissed (Type: " + card.getType().toString() + ")");
						success = true;
					}

					if (instance.services != null && !instance.services.settingsStore.isDontShowCardsAgain())
						dontShowCardsAgain = instance.mainDb.hasHiddenCardTypes();
				}

				if (success && !Thread.currentThread().isInterrupted() && delegate != null)
					delegate.onRemovedCard(cardId, true);

				if (dontShowCardsAgain) {
					logicManager.deliver(new CardEvent(EventType.DontShowCardsAgain, null));
					instance.services.settingsStore.setDontShowCardsAgain();
				}

			}
		});
	}

	/**
	 * The reverse of removeCard: it makes the card visible and subtracts one from its type's
	 * hidden counter. It does no don't-show-again handling, so a flag already set stays set.
	 */
	@Override
	public void restoreCard(final int cardId, final IWallCardDelegate delegate) {
		runAsync(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				synchronized (mainDb) {
					MainDBLogic cardDB = instance.mainDb;
					CardEntity card = (CardEntity) cardDB.cardDao.findById(Integer.valueOf(cardId));
					if (card != null) {
						card.setVisible(true);
						CardTypeEntity cte = cardDB.cardTypeDao.findOrLoad(Integer.valueOf(card.getType().getValue()));
						if (cte != null)
							cte.setHidden(cte.getHidden().intValue() - 1);
						cardDB.cardDao.update(card);
						cardDB.cardTypeDao.cache(cte);
						cardDB.cardTypeDao.flush();
						log("Card restored (Type: " + card.getType().toString() + ")");
						success = true;
					}
				}

				if (success && !Thread.currentThread().isInterrupted() && delegate != null)
					delegate.onRestoredCard(cardId, true);
			}
		});
	}

	/**
	 * Replies only when buildCardItem returns an item; an unknown id or a hidden type produces no
	 * callback at all.
	 */
	@Override
	public void requestCard(final int cardId, final IWallCardDelegate delegate) {
		runAsync(new Runnable() {
			@Override
			public void run() {
				CardItem card = buildCardItem(cardId);
				if (card != null && !Thread.currentThread().isInterrupted() && delegate != null)
					delegate.onCard(card);
			}
		});
	}

	/**
	 * An empty result produces no callback, whereas requestCards still replies with an empty list.
	 */
	@Override
	public void requestCardTypes(final IWallCardDelegate delegate) {
		runAsync(new Runnable() {
			@Override
			public void run() {
				List<CardTypeItem> result;

				synchronized (mainDb) {
					result = mainDb.getCardTypeItems();
				}

				if (result.size() > 0 && !Thread.currentThread().isInterrupted() && delegate != null)
					delegate.onCardTypes(result);
			}
		});
	}

	/**
	 * Filters card types by category id in the query, then drops registry-hidden types before
	 * building items that carry each type's enabled state.
	 */
	@Override
	public void requestCardTypesByCategory(final CardCategory category, final IWallCardDelegate delegate) {
		runAsync(new Runnable() {
			@Override
			public void run() {
				List<CardTypeItem> result;

				synchronized (mainDb) {
					MainDBLogic cardDB = mainDb;
					Query query = new Query();
					query.addAndCondition(cardDB.cardTypeDao.newCriteria().equalTo(CardTypeEntity.CATEGORY_ID, Integer.valueOf(category.getValue())));
					List<CardTypeEntity> entities = cardDB.findCardTypes(query);
					result = new ArrayList<CardTypeItem>();
					for (CardTypeEntity entity : entities) {
						if (CardRegistry.getInstance().version > 0 && CardRegistry.getInstance().getVisibility(entity.getType()) == CardRegistry.CardVisibility.hidden)
							continue;
						result.add(new CardTypeItem(entity.getType(), entity.getCategory(), entity.getEnabled()));
					}
				}

				if (result.size() > 0 && !Thread.currentThread().isInterrupted() && delegate != null)
					delegate.onCardTypesByCategory(result);
			}
		});
	}

	/**
	 * Copies the visible card list under the lock, then builds each item through buildCardItem,
	 * which takes the lock again for each card. Cards that are hidden by type, or whose entity
	 * disappears between the two steps, are skipped. The delegate is called even when the list is
	 * empty.
	 */
	@Override
	public void requestCards(final IWallCardDelegate delegate) {
		runAsync(new Runnable() {
			@Override
			public void run() {
				List<CardEntity> cardEntities;

				synchronized (mainDb) {
					cardEntities = mainDb.getVisibleCards();
				}

				// CardEntity not ready to send to UI layer, they must be converted to CardItems

				List<CardItem> result = new ArrayList<CardItem>();
				for (CardEntity entity : cardEntities) {
					CardItem carditem = buildCardItem(entity.getCardId());
					if (carditem != null)
						result.add(carditem);
				}
				if (!Thread.currentThread().isInterrupted() && delegate != null)
					delegate.onCards(result);
			}
		});
	}

	/**
	 * Reports true when no card type is enabled, and also when there are no card types at all.
	 */
	@Override
	public void requestAllCardsDisabledStatus(final IWallCardDelegate delegate) {
		runAsync(new Runnable() {
			@Override
			public void run() {
				List<CardTypeItem> cardTypes;
				boolean allDisabled = true;

				synchronized (mainDb) {
					cardTypes = mainDb.getCardTypeItems();
				}

				for (CardTypeItem item : cardTypes) {
					if (item.getEnabled())
						allDisabled = false;
				}

				if (!Thread.currentThread().isInterrupted() && delegate != null)
					delegate.onAllCardsDisabledStatus(allDisabled);
			}
		});
	}

	/**
	 * On a real change with jobs still queued, shutdownNow interrupts the running job and discards
	 * the queued ones, and a fresh executor takes over. Jobs check isInterrupted before replying,
	 * so interrupted work stays silent. With an empty queue, a running job is left alone and still
	 * calls the delegate it was given.
	 */
	@Override
	public void setCardDelegate(IWallCardDelegate delegate) {
		synchronized (this) {
			if (cardDelegate != delegate) {
				if (executor.getQueue().size() > 0) {
					executor.shutdownNow();
					executor = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {

						@Override
						public Thread newThread(Runnable r) {
							return new Thread(r);
						}
					});
				}

				cardDelegate = delegate;

			}
		}
	}

	/**
	 * Called by card DB logics. The volatile field is read once into a local, so a concurrent
	 * setCardDelegate(null) cannot clear it between the check and the call.
	 */
	@Override
	public void onCardAdded(Integer cardId) {
		IWallCardDelegate delegate = cardDelegate;
		if (delegate != null)
			delegate.onNewCardItem(cardId);

	}

	/**
	 * Same pattern as onCardAdded, passing removals on as erase events.
	 */
	@Override
	public void onCardRemoved(Integer cardId) {
		IWallCardDelegate delegate = cardDelegate;
		if (delegate != null)
			delegate.onEraseCard(cardId);

	}

	/**
	 * Returns the scheduler's list reference itself.
	 */
	@Override
	public List<String> getAppKillers() {
		return scheduler.killerPackages;
	}

	/**
	 * Bundle of data sources picked once in create(): mock-backed ones in debug mode, platform
	 * ones otherwise. Settings, the CardAgent and the scheduler receive it, and the purge task
	 * reads its settings store and clock.
	 */
	public final class Services {
		public ConnectorPair connectors;
		public TimeSource clock;
		public Component configSource;
		public SettingsStore settingsStore;

		/**
		 * Holds the traffic and signal sources together; create() always assigns the two as one
		 * new pair.
		 */
		public final class ConnectorPair {
			public TrafficSource traffic;
			public SignalSource dataPlan;

			public ConnectorPair(TrafficSource traffic, SignalSource dataPlan) {
				this.traffic = traffic;
				this.dataPlan = dataPlan;
			}
		}
	}

	@Override
	public Settings settings() {
		return settings;
	}

	@Override
	public boolean isMockEnabled() {
		return this.mockEnabled;
	}

	/**
	 * Turns each card report Bundle into a broadcast that setPackage limits to this app's own
	 * package, so only its receivers get the CARD_REPORT extra.
	 */
	public final class NewCardNotifier implements CardReportHandler.CardReportListener {
		private NewCardNotifier() {
		}

		@Override
		public void onCardReport(Bundle info) {

			Context context = coreContext.context;

			Intent notifyIntent = new Intent();
			notifyIntent.setAction("NxService.NXDROID_NEW_CARD");
			notifyIntent.putExtra("CARD_REPORT", info);
			notifyIntent.setPackage(context.getPackageName());
			context.sendBroadcast(notifyIntent);
		}

	}

	/**
	 * Runs on the Timer thread. It first stores the next due time as the clock's current time plus
	 * the period, then queues the purge on the request executor. There, visible cards from the
	 * threshold index onward are deleted from their type's DB logic and from mainDb, and the
	 * delegate is told to erase each one.
	 */
	private final class PurgeTask extends TimerTask {
		private PurgeTask() {
		}

		@Override
		public void run() {
			if (services != null) {
				long period = instance.services.settingsStore.getPurgePeriod();
				instance.services.settingsStore.setPurgeTimestamp(period + instance.services.clock.currentTimeMillis());
				runAsync(new Runnable() {
					@Override
					public void run() {
						synchronized (mainDb) {
							List<CardEntity> visibleCards = mainDb.getVisibleCards();
							int purgeCardsThreshold = services.settingsStore.getPurgeThreshold();
							// Example: 25 visible cards and a threshold of 20 delete the five
							// cards at indices 20 to 24, in the order getVisibleCards returned
							// them; with 20 or fewer cards nothing is deleted.
							if (visibleCards.size() > purgeCardsThreshold) {
								log("Init purge cards process");
								for (CardEntity card : visibleCards.subList(purgeCardsThreshold, visibleCards.size())) {
									CardDBLogic cardLogic = cardDbLogics.get(card.getType());
									if (cardLogic != null)
										cardLogic.deleteCard(card.getCardId());
									mainDb.deleteCard(card);
									IWallCardDelegate delegate = cardDelegate;
									if (delegate != null)
										delegate.onEraseCard(card.getCardId());
								}
							}
						}
						// Logs the due time that this run stored before queuing the purge.
						SimpleDateFormat sdf = DateFormats.createFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
						Date nextUpdate = new Date(services.settingsStore.getPurgeTimestamp());
						log("Purge cards next execution at: " + sdf.format(nextUpdate));
					}
				});
			}
		}
	}

	/**
	 * Forwards both message and throwable logging to the rotating wall file log set up in the
	 * constructor.
	 */
	public final class WallLogger implements Logger {
		Logger delegate;

		WallLogger(Logger delegate) {
			this.delegate = delegate;
		}

		@Override
		public void log(String msg) {
			this.delegate.log(msg);

		}

		@Override
		public void log(Throwable t) {
			this.delegate.log(t);
		}
	}
}
