/*
 * Delivers new card reports to listeners: dispatch casts the listener to CardReportListener and,
 * for MSG_NEW_CARD_REPORT messages, hands over the Bundle stored under "card_report".
 */
package ch.dorlevan.nxdroid.wall.notifications;

import android.os.Bundle;

import ch.dorlevan.event.AsyncDispatcher;
import ch.dorlevan.event.Settings2;
import ch.dorlevan.log.Logger;

public final class CardReportHandler extends AsyncDispatcher
{

   public CardReportHandler(final Logger logger)
   {
      super(logger);
   }

   @Override
   public final void dispatch(final Object listener, final Settings2 message)
   {
      final CardReportListener cardReportListener = (CardReportListener) listener;
      // Exceptions from the Bundle cast or from the listener are swallowed; the listener cast
      // above sits outside the try and can still throw.
      try
      {
         if (message.key == MessageType.MSG_NEW_CARD_REPORT)
         {
            cardReportListener.onCardReport((Bundle) message.get("card_report"));
         }
      }
      catch (Exception ex)
      {
         //Do nothing
      }
   }

   public enum MessageType
   {

      MSG_NEW_CARD_REPORT
   }

   public interface CardReportListener
   {

      void onCardReport(Bundle bundle);
   }
}
