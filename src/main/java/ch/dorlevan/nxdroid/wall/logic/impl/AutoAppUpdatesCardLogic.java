package ch.dorlevan.nxdroid.wall.logic.impl;

import android.os.Bundle;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.model.AppUsage;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.TriggeredLogic;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.CardEntity;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.AutoAppUpdatesDBLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The auto app updates detection consists of several steps:
 * 
 * <ul>
 * <li>{@link #meetsCriteria(CardEvent, int)} detects
 * {@link ch.dorlevan.nxdroid.wall.logic.EventType#PackageUpdated} events.</li>
 * 
 * <li>{@link #meetsCriteria(CardEvent, int)} detects
 * {@link ch.dorlevan.nxdroid.wall.logic.EventType#ForegroundProcessChanged}
 * events to know when the user uses the Vending.</li>
 * 
 * <li>Whenever an app is updated while the Vending is not in the foreground,
 * and the updated package is not in a pre-defined list of known packages
 * (Vending/gms/instant apps platforms), an {@link AppUsage} entity is
 * retrieved and its data consumption value is used to decide whether the
 * update was made automatically, which leads to an
 * {@link ch.dorlevan.nxdroid.wall.logic.CardType#AutoAppUpdates} card.</li>
 * 
 * <li>No new card is requested when a card already exists for the current
 * day.</li>
 * </ul>
 */
public class AutoAppUpdatesCardLogic extends TriggeredLogic {

	/**
	 * Data access object.
	 */
	private final AutoAppUpdatesDBLogic dbLogic;

	/**
	 * Service wrapper.
	 */
	private final WallManager.Services services;

	/**
	 * Constants.
	 */
	private final String vendingPackage = "com.android.vending";
	private final String gmsPackage = "com.google.android.gms";
	private final String instantAppsPackage = "com.google.android.instantapps.supervisor";
	private final List<String> knownPackages = new ArrayList<String>(
	        Arrays.<String> asList(vendingPackage, gmsPackage,
	                instantAppsPackage));

	/**
	 * Whether the Vending is currently in the foreground.
	 */
	private boolean foregroundIsVending = false;

	/**
	 * Triggering event types.
	 */
	private static final List<EventType> eventTypes = new ArrayList<EventType>(
	        Arrays.asList(EventType.PackageUpdated,
	                EventType.ForegroundProcessChanged));

	public AutoAppUpdatesCardLogic(AutoAppUpdatesDBLogic dbLogic,
	        WallManager.Services services, WallManager.WallLogger walllogger) {
		this.dbLogic = dbLogic;
		this.services = services;
	}

	/**
	 * Just a convenience constructor, allowing for this card logic class to be
	 * instantiated from the Wall Manager.
	 */
	public AutoAppUpdatesCardLogic(AutoAppUpdatesDBLogic dbLogic,
	        WallManager wallManager) {
		this(dbLogic, wallManager.services, wallManager.logger);
	}

	/**
	 * True when any stored card falls on the same year, month and day of month as the repository's
	 * current time. Both dates are read through the repository's calendar. An empty card list
	 * gives false.
	 */
	private boolean hasCardToday() {
		List<CardEntity> cards = dbLogic.listCards();
		if (!cards.isEmpty()) {
			Date now = new Date(this.services.clock.currentTimeMillis());

			Calendar cal = this.services.clock.getCalendar();
			cal.setTime(now);
			for (CardEntity card : cards) {
				Date cardDate = new Date(card.getTimestamp());
				Calendar cal2 = this.services.clock.getCalendar();
				cal2.setTime(cardDate);
				if (cal2.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
				        && cal2.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
				        && cal2.get(Calendar.DAY_OF_MONTH) == cal
				                .get(Calendar.DAY_OF_MONTH)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public final boolean isEligible() {
		// Always eligible.
		return true;
	}

	@Override
	public final boolean meetsCriteria(CardEvent event, int cardsInBinCount) {
		/*
		 * Detect auto app updates.
		 */
		final String packageName = event.data.getString("PACKAGE_NAME");
		// Leaving the Vending records the time and the Vending data usage, so a later update can
		// be measured against them.
		if (event.type == EventType.ForegroundProcessChanged) {
			if (vendingPackage.equals(packageName)) {
				this.foregroundIsVending = true;
			} else {
				if (this.foregroundIsVending) {
					final Long endDate = this.services.clock.currentTimeMillis();
					this.services.settingsStore.setPlayStoreForegroundTimestamp(endDate);
					// The usage query starts and ends at the same instant.
					final Date startDate = new Date(endDate);

					AppUsage vendingAppUsage = this.services.connectors.traffic
					        .getAppByPackage(startDate, startDate, vendingPackage);
					if (vendingAppUsage != null) {
						this.services.settingsStore
						        .setPlayStoreBackgroundBytes(vendingAppUsage.getDataUsage());

					}
				}
				// Cleared for every non-Vending foreground package, whether or not the Vending was
				// in front before.
				this.foregroundIsVending = false;
			}
		} else if (event.type == EventType.PackageUpdated) {
			// Updates of the known packages, or updates while the Vending is in front, never
			// create a card.
			if (!this.knownPackages.contains(packageName)
			        && !this.foregroundIsVending) {
				Date now = new Date(this.services.clock.currentTimeMillis());
				AppUsage vendingAppUsage = this.services.connectors.traffic
				        .getAppByPackage(now, now, vendingPackage);
				if (vendingAppUsage != null) {
					long nowAppUsage = vendingAppUsage.getDataUsage();
					long intervalMs = 20 * 60 * 1000;
					long now2 = this.services.clock.currentTimeMillis();
					long previousTimestamp = this.services.settingsStore
					        .getPlayStoreForegroundTimestamp();
					long previousAppUsage = this.services.settingsStore
					        .getPlayStoreBackgroundBytes();
					Calendar cal2 = this.services.clock.getCalendar();
					cal2.setTimeInMillis(now2);
					int yearNow = cal2.get(Calendar.YEAR);
					int dayOfYearNow = cal2.get(Calendar.DAY_OF_YEAR);
					cal2.setTimeInMillis(previousTimestamp);
					int yearBefore = cal2.get(Calendar.YEAR);
					int dayOfYearBefore = cal2.get(Calendar.DAY_OF_YEAR);
					// A baseline from another calendar day is dropped, so usage is then compared
					// against zero.
					if (yearNow != yearBefore || dayOfYearNow != dayOfYearBefore) {
						this.services.settingsStore
						        .setPlayStoreBackgroundBytes(0);
						previousAppUsage = 0;
					}
					// With no recorded Vending visit, the total usage alone must exceed 1,048,576
					// (1024 × 1024).
					if (previousTimestamp == 0) {
						return nowAppUsage > 1.048576E06 && !this.hasCardToday();
					} else if (Math.abs(now2 - previousTimestamp) > intervalMs) {
						if (Math.abs(nowAppUsage - previousAppUsage) > 1.048576E06
						        && !this.hasCardToday()) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	public final void generateReport(CardLogic.ReportListener2 listener) {
		int autoAppUpdateCardId = this.dbLogic.createCard();
		Bundle data = null;
		// A negative id means no card was created, and the listener then receives null.
		if (autoAppUpdateCardId >= 0) {
			CardEntity autoAppUpdateCard = this.dbLogic
			        .loadCard(autoAppUpdateCardId);

			data = new Bundle();
			data.putInt("CARD_TYPE", CardType.AutoAppUpdates.getValue());
			data.putLong("TIMESTAMP", autoAppUpdateCard.getTimestamp());
		}
		listener.onReport(data);
	}

	@Override
	public final List<EventType> getTriggers2() {
		return AutoAppUpdatesCardLogic.eventTypes;
	}
}
