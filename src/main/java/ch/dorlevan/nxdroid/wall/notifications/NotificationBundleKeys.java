/*
 * Holds the string keys under which card values go into notification Bundles, grouped by card
 * kind, plus keys common to every card.
 */
package ch.dorlevan.nxdroid.wall.notifications;

public final class NotificationBundleKeys
{

   public static class WeeklyDataUsage
   {

      /**
       * WeeklyDataUsage, MonthlyDataUsage and DataPlanThreshold all use this same value, so a
       * single Bundle can hold only one of them.
       */
      public static final String DATA_CONSUMED  = "DATA_CONSUMED";
   }

   public static class MonthlyDataUsage
   {

      public static final String DATA_CONSUMED  = "DATA_CONSUMED";
   }

   public static class BatteryDrainage
   {

      public static final String DRAINAGE_PERIOD  = "DRAINAGE_PERIOD";
   }

   public static class Common
   {
      public static final String TIMESTAMP = "TIMESTAMP";
      public static final String CARD_TYPE = "CARD_TYPE";
   }

   public static class NoConnectivity
   {
      public static final String TIME_IN_NO_CONNECTIVITY = "TIME_IN_NO_CONNECTIVITY";

   }

   public static class PredictDataPlanUsage
   {
      public static final String IS_GOOD = "IS_GOOD";
      public static final String DATA_PERCENT_EXCEEDED = "DATA_PERCENT_EXCEEDED";

   }

   public static class DataPlanThreshold
   {
      public static final String DATA_CONSUMED = "DATA_CONSUMED";
   }
}
