/*
 * Receives new_card broadcasts and passes their extras to one CardListener, which its owner sets
 * through the package-visible listener field.
 */
package ch.dorlevan.nxdroid.wall.connector.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Broadcast receiver subscribing to new_card events. 
 */
public class RemoteCardBroadcastReceiver extends BroadcastReceiver {

	public interface CardListener {
		public void onCardReceived(Bundle bundle);
	}
	
	CardListener listener;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String packageName = intent.getPackage();
		
		// Only intents explicitly addressed to this app's own package with the new_card action
		// pass; broadcasts with no package set are dropped.
		if((packageName != null && context.getPackageName().equals(packageName)) && action!=null && action.equals("new_card")) {
			Bundle params = intent.getExtras();
			
			if (listener != null) {
				listener.onCardReceived(params);
			}
		}
	}

}
