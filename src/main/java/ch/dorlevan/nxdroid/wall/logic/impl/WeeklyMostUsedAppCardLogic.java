/*
 * Decides when a weekly most-used-app record is due and writes it. meetsCriteria first sets a
 * deadline at the end of the week after the current one when none is stored, and afterwards
 * returns true once the clock passes the stored deadline. generateReport then asks the traffic
 * connector for the top app from the start of the deadline's week up to the deadline, stores it
 * through weeklyDb, and moves the deadline to the end of the current week. The deadline kept in
 * settingsStore is what links these calls.
 */
package ch.dorlevan.nxdroid.wall.logic.impl;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.model.AppUsage;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.PeriodicLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.WeeklyMostUsedAppDBLogic;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Records the most used app once per week. The deadline for the next report is kept in settingsStore
 * as the most weekly app timestamp, where -1 means it is not set yet.
 */
public class WeeklyMostUsedAppCardLogic extends PeriodicLogic
{
   private WeeklyMostUsedAppDBLogic weeklyDb;
   /**
    * Days added to the first day of the week to reach its last day; with Sunday as the first day,
    * 1 + 6 gives Saturday.
    */
   private final Integer dayOffset = 6;

   public WeeklyMostUsedAppCardLogic(final WeeklyMostUsedAppDBLogic weeklyDb, WallManager.Services env)
   {
      super(env);
      this.weeklyDb = weeklyDb;
   }

   /**
    * Stores as the next deadline the last day of the week that contains fromtime, at 23:59:59.999,
    * because getMaximum yields 23, 59, 59 and 999 for these fields.
    */
   private void storeWeekEnd(final Long fromtime)
   {
      Calendar calendar = environment.clock.getCalendar();
      calendar.setTimeInMillis(fromtime);

      //Add 6days
      calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek() + dayOffset);

      //Set to last hour of the day
      calendar.set(Calendar.HOUR_OF_DAY, calendar.getMaximum(Calendar.HOUR_OF_DAY));
      calendar.set(Calendar.MINUTE, calendar.getMaximum(Calendar.MINUTE));
      calendar.set(Calendar.SECOND, calendar.getMaximum(Calendar.SECOND));
      calendar.set(Calendar.MILLISECOND, calendar.getMaximum(Calendar.MILLISECOND));

      environment.settingsStore.setMostWeeklyAppTimestamp(calendar.getTimeInMillis());
   }

   @Override
   public final void generateReport(final CardLogic.ReportListener2 listener)
   {
      Long mostWeeklyTs = environment.settingsStore.getMostWeeklyAppTimestamp();
      Calendar calendar = environment.clock.getCalendar();
      // The stored deadline becomes the end of the reporting window, so meetsCriteria must already
      // have replaced the -1 default.
      calendar.setTimeInMillis(mostWeeklyTs);
      Date to = calendar.getTime();
      //Set From at 00:00 AM
      calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
      calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
      calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
      calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
      calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
      // From is the first day of the deadline's week at 00:00:00.000, so the window covers that
      // whole week up to the deadline.
      Date from = calendar.getTime();
      final AppUsage app = environment.connectors.traffic.getTopApp(from, to);
      if (app != null)
      {
         // When the connector finds no top app nothing is stored, yet the deadline below still
         // advances, so that week gets no record.
         weeklyDb.createWeeklyMostUsedApp(app.appName, (int) app.getForegroundSeconds(), app.getBackgroundCellularBytes(), app.getForegroundCellularBytes(), app.getForegroundWifiBytes(), app.getBackgroundWifiBytes());
      }
      //Schedule next report.
      storeWeekEnd(environment.clock.currentTimeMillis());
   }

   @Override
   public final boolean isEligible()
   {
      return false;
   }

   @Override
   public final boolean meetsCriteria(final CardEvent cardEvent, final int event)
   {
      boolean toRet = false;
      Long weekEnd = environment.settingsStore.getMostWeeklyAppTimestamp();
      //If not set -> set it for next week
      if (weekEnd.longValue() == -1L)
      {
         // The first call on an unset deadline stores one and returns false.
         Calendar cal = environment.clock.getCalendar();
         cal.setTimeInMillis(environment.clock.currentTimeMillis());
         //Add Week
         cal.add(Calendar.WEEK_OF_YEAR, 1);
         // Since storeWeekEnd moves to the end of the target week, a first call on a Wednesday
         // with Sunday-first weeks gives the Saturday ten days later.
         storeWeekEnd(cal.getTimeInMillis());
      }
      else
      {
         //if week has ended, report it!
         if (environment.clock.currentTimeMillis() > weekEnd)
         {
            // Reached only when the clock is strictly past the deadline; a call at exactly the
            // deadline millisecond still returns false.
            toRet = true;
         }
      }
      return toRet;
   }

   @Override
   public final long getLastRunTime()
   {
      // Returns the next deadline rather than a past run time, and -1 until meetsCriteria sets
      // one.
      return environment.settingsStore.getMostWeeklyAppTimestamp();
   }

   @Override
   public final void execute()
   {
   }

   @Override
   public final long getWindowMillis()
   {
      return 0L;
   }

   @Override
   public final List<EventType> getTriggers()
   {
      return null;
   }

   @Override
   public final Calendar getScheduledCalendar()
   {
      return null;
   }
}
