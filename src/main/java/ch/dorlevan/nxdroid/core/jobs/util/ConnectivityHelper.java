/*
 * Reads the device's radio and network state and changes a few connectivity settings. The
 * constructor fetches the connectivity and telephony services and registers the instance for
 * connectivity-change broadcasts. onReceive then caches the active network, which
 * getConnectionType reads. The other getters query settings or network interfaces on each call and
 * turn any exception into null (isVpnActive into false). setMobileDataEnabled and disableTethering
 * reach hidden platform methods by reflection and swallow failures.
 */
package ch.dorlevan.nxdroid.core.jobs.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import ch.dorlevan.nxdroid.core.model.ConnectivityType;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;

public class ConnectivityHelper extends BroadcastReceiver {
	private ConnectivityManager connectivityManager;
	public TelephonyManager telephonyManager;
	/**
	 * Written only by onReceive, so it stays null, and getConnectionType returns null, until the
	 * first connectivity broadcast arrives.
	 */
	private NetworkInfo activeNetworkInfo;
	private Context context;

	public enum NetworkGeneration {
		_2g, _3g, _4g, None, Unknown;
		
		/**
		 * Maps a TelephonyManager network type to a generation. The raw value 30 also counts as
		 * 3g. CDMA, EVDO, 1xRTT, iDEN and any unlisted value all end in Unknown, so None is never
		 * returned here.
		 */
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
				case 30:
					return NetworkGeneration._3g;

				case TelephonyManager.NETWORK_TYPE_LTE:
					return NetworkGeneration._4g;
					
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
		// onReceive uses the context it is passed rather than the field, so registering before the
		// field is assigned does no harm.
		context.registerReceiver(this, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		this.context = context;
	}

	public final NetworkGeneration getNetworkGeneration() {
		return NetworkGeneration.fromNetworkType(telephonyManager
				.getNetworkType());
	}

	/**
	 * Null while nothing is cached; otherwise whatever ConnectivityType.fromCodeOrNull gives for
	 * the cached type code.
	 */
	public final ConnectivityType getConnectionType() {
		return activeNetworkInfo == null ? null : ConnectivityType
				.fromCodeOrNull(activeNetworkInfo.getType());
	}

	/**
	 * Null when the setting cannot be read.
	 */
	public final Boolean isAirplaneModeOn() {
		try {
			// The default of 0 makes a missing setting read as false; null comes only from an
			// exception.
			return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The user's mobile data switch; null when it cannot be read.
	 */
	public final Boolean getMobileDataState() {
		try {
			return telephonyManager.isDataEnabled();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The data roaming setting; null when it cannot be read.
	 */
	public final Boolean isDataRoaming() {
		try {
			// Without a default, getInt throws when the setting is absent, so a missing roaming
			// setting gives null here, unlike isAirplaneModeOn.
			return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DATA_ROAMING) != 0;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * True when a tethering interface (USB, Bluetooth or Wi-Fi hotspot) is up; null when the
	 * interfaces cannot be listed.
	 */
	public final Boolean hasActiveInterfaces() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				String name = ni.getName();
				// Only interfaces that are up and whose name has one of these prefixes count. For
				// example, an up interface named rndis0 returns true at once, while a down one is
				// skipped.
				if (ni.isUp() && (name.startsWith("rndis") || name.startsWith("usb") || name.startsWith("bt-pan") || name.startsWith("ap") || name.startsWith("softap"))) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Switches mobile data on or off where the platform lets an app do it: the hidden
	 * ConnectivityManager.setMobileDataEnabled before Lollipop, otherwise
	 * TelephonyManager.setDataEnabled. Returns true when the switch was applied.
	 */
	public final boolean setMobileDataEnabled(boolean enabled) {
		try {
			// The hidden ConnectivityManager method is tried first. Any exception, including its
			// absence, falls through to the public TelephonyManager call, so false means both
			// attempts threw.
			Method method = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
			method.setAccessible(true);
			method.invoke(connectivityManager, enabled);
			return true;
		} catch (Exception e) {
		}
		try {
			telephonyManager.setDataEnabled(enabled);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Turns off USB and Wi-Fi tethering through the platform's hidden calls; does nothing where
	 * they are not available.
	 */
	public final void disableTethering() {
		try {
			Method method = ConnectivityManager.class.getDeclaredMethod("setUsbTethering", boolean.class);
			method.setAccessible(true);
			method.invoke(connectivityManager, false);
		} catch (Exception e) {
		}
		// Runs even when the USB attempt failed, because each step has its own try. The access
		// point call passes a null configuration together with false.
		try {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			Method method = WifiManager.class.getDeclaredMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			method.setAccessible(true);
			method.invoke(wifiManager, null, false);
		} catch (Exception e) {
		}
	}

	/**
	 * True when a VPN tunnel interface (tun, ppp, ipsec) is up.
	 */
	public static boolean isVpnActive() {
		// Same interface scan as hasActiveInterfaces, but a failure while listing ends in false
		// instead of null.
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				String name = ni.getName();
				if (ni.isUp() && (name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("ipsec"))) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		}
	}

}
