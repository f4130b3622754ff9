package ch.dorlevan.nxdroid.core.jobs.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import ch.dorlevan.nxdroid.core.model.ConnectivityType;

/**
 * Tracks the active network through connectivity broadcasts and reports the radio generation from
 * the telephony service. The constructor registers this receiver on the given context, so the
 * caller must unregister it.
 */
public class ConnectivityHelper extends BroadcastReceiver {
	private ConnectivityManager connectivityManager;
	public TelephonyManager telephonyManager;
	private NetworkInfo activeNetworkInfo;
	private Context context;

	public enum NetworkGeneration {
		_2g, _3g, _4g, None, Unknown;
		
		public static NetworkGeneration fromNetworkType(int networkType) {
			switch (networkType) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
					return NetworkGeneration._2g;

				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				// Raw network type code with no named constant here; treated as 3G.
				case 30:
					return NetworkGeneration._3g;

				case TelephonyManager.NETWORK_TYPE_LTE:
					return NetworkGeneration._4g;
					
				// These types are not mapped to a generation and give Unknown, the same as any
				// unlisted code.
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_IDEN:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					return Unknown;
					
				default:
					return Unknown;
			}
		}
	};
	
	public ConnectivityHelper(Context context) {
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		context.registerReceiver(this, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		this.context = context;
	}

	public final NetworkGeneration getNetworkGeneration() {
		return NetworkGeneration.fromNetworkType(telephonyManager
				.getNetworkType());
	}

	/**
	 * Null until onReceive has handled a connectivity broadcast. Also null when there is no active
	 * network or its type has no ConnectivityType.
	 */
	public final ConnectivityType getConnectionType() {
		return activeNetworkInfo == null ? null : ConnectivityType
				.fromCodeOrNull(activeNetworkInfo.getType());
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only this action is registered in the constructor, so this check matters only if the
		// receiver is registered with another filter.
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		}
	}

}
