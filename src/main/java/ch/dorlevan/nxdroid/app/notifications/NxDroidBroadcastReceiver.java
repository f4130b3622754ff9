/*
 * Receives broadcasts from the service side and turns each known action into a call on the shared
 * AppNotifications instance, reading that action's extras by fixed keys. Actions not listed here
 * are ignored. Any exception thrown while reading extras or posting a notification is caught and
 * printed, so it does not escape onReceive.
 */
package ch.dorlevan.nxdroid.app.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ch.dorlevan.nxdroid.lib.reports.EventReport;
import ch.dorlevan.nxdroid.lib.util.UsageStatsPermissions;

public class NxDroidBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Read once; every branch below takes its values from this bundle.
		Bundle extras = intent.getExtras();
		
		try
		{
			if ("NxService.NXDROID_NEW_CARD".equals(intent.getAction()))
			{
				// The card report arrives as a nested Bundle and is passed on unchanged.
				Bundle report = (Bundle) extras.getBundle("CARD_REPORT");
				AppNotifications.getInstance(context).notifyCard(report);
			}
			else if ("NxService.NXDROID_NEW_EVENT".equals(intent.getAction()))
			{
			    // extras.get returns Object; if the value has another type the cast throws
			    // ClassCastException, which the catch below absorbs.
			    EventReport eventReport = (EventReport) extras.get("EVENT_REPORT");
				AppNotifications.getInstance(context).notifyEvent(eventReport);
			}
			else if ("NxService.NXDROID_UPDATE_AVAILABLE".equals(intent.getAction()))
			{
				String strNewVersionName = extras.getString("VERSION_NAME");
				String strNewApkUrl = extras.getString("UPDATE_URL");
				// getInt returns 0 when UPDATE_SIZE is absent.
				int updateSize = extras.getInt("UPDATE_SIZE");
				AppNotifications.getInstance(context).notifyUpdateAvailable(strNewVersionName, strNewApkUrl, updateSize);
			}
			else if ("NxService.NXDROID_UPDATE_READY".equals(intent.getAction()))
			{
				String strNewVersionName = extras.getString("VERSION_NAME");
				String strLocalUpdateFile = extras.getString("UPDATE_FILENAME");
				AppNotifications.getInstance(context).notifyUpdateReady(strNewVersionName, strLocalUpdateFile);
			}
			else if ("NxService.NXDROID_UPDATE_FAILED".equals(intent.getAction()))
			{
				String strVersionName = extras.getString("VERSION_NAME");
				AppNotifications.getInstance(context).notifyUpdateFailed(strVersionName);
			}
			else if ("NxService.NXDROID_UPDATE_STARTED".equals(intent.getAction()))
			{
				String strVersionName = extras.getString("VERSION_NAME");
				AppNotifications.getInstance(context).notifyUpdateDownloading(strVersionName);
			}
			else if ("NxService.NXDROID_CONTENT_PROVIDER_AVAILABLE".equals(intent.getAction()))
			{
				String strProviderUri = extras.getString("PROVIDER_URI");
				AppNotifications.getInstance(context).notifyProvider(strProviderUri);
			}
			else if ("NxService.NXDROID_PERMISSION_REQUEST".equals(intent.getAction()))
			{
				// PERMISSION_TYPE is read as a String array of permission names.
				String[] permissions = (String[]) extras.get("PERMISSION_TYPE");
				AppNotifications.getInstance(context).notifyPermissions(permissions);
			}
			else if ("NxService.NXDROID_USAGE_STATS".equals(intent.getAction()))
			{
				String packageName = (String) extras.get("PACKAGE_NAME");
				// Acts only when the broadcast names this app's own package and
				// UsageStatsPermissions reports the usage-stats setting both available on the
				// device and required.
				if ((packageName != null) && packageName.equals(context.getPackageName()) &&
					UsageStatsPermissions.isUsageStatsSettingAvailable(context) && UsageStatsPermissions.isUsageStatsSettingRequired(context))
				{
					// Without access a usage-access request is posted; once access is granted, the
					// notification with id 2009 is cancelled instead.
					if (!UsageStatsPermissions.isUsageStatsSettingGranted(context))
						AppNotifications.getInstance(context).notifyUsageAccess();
					else
						AppNotifications.getInstance(context).notificationManager
									    .cancel(2009);
				}
			}
			else if ("NxService.NXDROID_REMOTE_NOTIFICATION".equals(intent.getAction()))
			{
				String title = extras.getString("REMOTE_NOTIFICATION_TITLE");
				String message = extras.getString("REMOTE_NOTIFICATION_BODY");
				AppNotifications.getInstance(context).notifyMessage(title, message);	
			}
		}
		catch (Exception e)
		{
			// The stack trace is printed and the broadcast is otherwise dropped.
			e.printStackTrace();
		}
	}
}
