/*
 * Shows a card when an installed or detected package appears in the task-killer list that
 * killerInfo holds. Only event-driven runs can meet the criteria; generateReport then creates and
 * loads a database row and reports a card bundle. As a periodic logic, it keeps its last run time
 * in settingsStore through execute and schedules the next run two minutes later. getTriggers
 * returns an empty list, while getTriggers2 lists the two event types.
 */
package ch.dorlevan.nxdroid.wall.logic.impl;

import android.os.Bundle;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.PeriodicTriggeredLogic;
import ch.dorlevan.nxdroid.wall.logic.CardAgent.RunSource;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.TaskKillerInstalledDBLogic;
import ch.dorlevan.nxdroid.wall.scheduling.PackageTracker;
import ch.dorlevan.nxdroid.wall.scheduling.TaskKillerUpdater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class TaskKillerInstalledCardLogic extends PeriodicTriggeredLogic {

    private static final List<EventType> supportedCardTypes = new ArrayList<>(Arrays.asList(
            EventType.PackageInstalled,
            EventType.TaskKillerDetected
    ));
    /**
     * Shared empty list returned by getTriggers.
     */
    private static final List<EventType> noCardTypes = new ArrayList<>();
    private final TaskKillerUpdater killerInfo;
    private final TaskKillerInstalledDBLogic dbLogic;

    public TaskKillerInstalledCardLogic(
            final TaskKillerInstalledDBLogic taskKillerInstalledDBLogic,
            final WallManager.Services scheduler,
            final PackageTracker cardReceiver,
            final TaskKillerUpdater killerInfo) {
        super(scheduler);
        this.dbLogic = taskKillerInstalledDBLogic;
        this.killerInfo = killerInfo;
    }

    public TaskKillerInstalledCardLogic(
            final TaskKillerInstalledDBLogic taskKillerInstalledDBLogic,
            final WallManager wallManager) {
        // wallManager.scheduler is the object passed in as the TaskKillerUpdater.
        this(taskKillerInstalledDBLogic, wallManager.services, wallManager.packageTracker, wallManager.scheduler);
    }

    @Override
    public final void generateReport(final CardLogic.ReportListener2 listener) {
        Bundle card = null;
        final int id = dbLogic.createTaskKillerInstalled();
        // A negative id skips the load and the card, and the listener receives null.
        if (id >= 0) {
            dbLogic.loadTaskKillerInstalled(id);
            card = new Bundle();
            card.putInt("CARD_TYPE", CardType.TaskKillerInstalled.getValue());
            card.putLong("TIMESTAMP", environment.clock.currentTimeMillis());
        }
        listener.onReport(card);
    }

    @Override
    public final boolean isEligible() {
        return true;
    }

    @Override
    public final boolean meetsCriteria(final CardEvent event,final int from) {
        boolean criteriaMet = false;
        // The check on from comes first, so runs not from RunSource.EVENT return false without
        // reading event.type.
        if (from == RunSource.EVENT && ((event.type == EventType.PackageInstalled) || (event.type == EventType.TaskKillerDetected))) {
            final String packageName = event.data.getString("PACKAGE_NAME");
            // A null package name is rejected before the list lookup.
            if (packageName != null && killerInfo.killerPackages.contains(packageName)) {
                criteriaMet = true;
            }
        }
        return criteriaMet;
    }

    @Override
    public final List<EventType> getTriggers2() {
        return supportedCardTypes;
    }

    @Override
    public final long getLastRunTime() {
        return environment.settingsStore.getKillersEventsTimestamp();
    }

    @Override
    public final void execute() {
        environment.settingsStore.setKillersEventsTimestamp(environment.clock.currentTimeMillis());
    }

    @Override
    public final long getWindowMillis() {
        // Two minutes, which is 120,000 ms.
        return 2L * 60L * 1000L;
    }

    @Override
    public final Calendar getScheduledCalendar() {
        final long lastSchedTimeUtc = getLastRunTime();
        final Calendar scheduledCalendar = Calendar.getInstance();
        // The next run is the last run time plus the 120,000 ms window.
        scheduledCalendar.setTimeInMillis(lastSchedTimeUtc + getWindowMillis());
        return scheduledCalendar;
    }

    @Override
    public final List<EventType> getTriggers() {
        return noCardTypes;
    }
}
