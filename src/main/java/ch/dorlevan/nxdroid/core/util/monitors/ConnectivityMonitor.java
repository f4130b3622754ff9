package ch.dorlevan.nxdroid.core.util.monitors;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import ch.dorlevan.nxdroid.core.AppFlavor;
import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.NxEdition;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.event.NetworkEvent;
import ch.dorlevan.nxdroid.core.event.NetworkEventType;
import ch.dorlevan.nxdroid.core.model.ConnectivityType;
import ch.dorlevan.nxdroid.core.model.DataTechnology;
import ch.dorlevan.nxdroid.core.util.StringTable;
import ch.dorlevan.util.Strings;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/** Monitors the state of the network connection */
public class ConnectivityMonitor extends BroadcastReceiver {
	static final Uri carriersUri = Uri.parse("content://telephony/carriers");
	static final Uri preferApnUri = Uri.parse("content://telephony/carriers/preferapn");
    
    /** Reference to the core */
	public NxCore core;
    /** String table with decoded keys */
    private StringTable decoder;
    /** Executor used to execute tasks */
    private Executor executor;
    /** Current Data Downlink Type */
    private DataTechnology.NetworkGeneration currentDdt;

    /** Reference to the connectivity manager */
    private ConnectivityManager connectivityManager;
    /** Reference to the telephony manager */
    public TelephonyManager telephonyManager;
    /** Reference to the wifi manager */
	public WifiManager wifiManager;
    /** Indicates if the operator selection was manually performed */
    public AtomicBoolean manualSelection;
    /** Listens for service state changes */
    private PhoneStateListener phoneStateListener;
    /** The current network connection */
	private NetworkInfo activeNetwork;

	/** The local IPv4 address of the mobile data connection */
    public String localIp;

	/**
	 * NxCore must already hold a context, because all system services are fetched from it here.
	 */
	public ConnectivityMonitor() {
        this.core = NxCore.getInstance();
        this.decoder = new StringTable();
        // A single worker thread handles connectivity changes one at a time, in the order the
        // broadcasts arrive.
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public final Thread newThread(Runnable r) {
                return new Thread(r);
            }
        });
        this.currentDdt = null;
        // This reads true until the first service state callback reports otherwise.
        this.manualSelection = new AtomicBoolean(true);
        this.phoneStateListener = new PhoneStateListener() {
            @Override
            public final void onServiceStateChanged(ServiceState serviceState) {
                manualSelection.set(serviceState.getIsManualSelection());
                super.onServiceStateChanged(serviceState);
            }
        };
        this.connectivityManager = (ConnectivityManager) this.core.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.telephonyManager = (TelephonyManager) this.core.context.getSystemService(Context.TELEPHONY_SERVICE);
        this.wifiManager = (WifiManager) this.core.context.getSystemService(Context.WIFI_SERVICE);
        
		this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
		this.activeNetwork = this.connectivityManager.getActiveNetworkInfo();
	}

    /** Stores a wifi connectivity event */
    private void storeNetworkEvent(NetworkEventType type) {
        // Only wifi on/off events are stored, and any other type is dropped. The timestamp is
        // milliseconds since boot.
        if (type == NetworkEventType.WifiConnectivityOn || type == NetworkEventType.WifiConnectivityOff) {
            NetworkEvent event = new NetworkEvent(SystemClock.elapsedRealtime(), type);
            LinkedList<NetworkEvent> events = new LinkedList<NetworkEvent>();
            events.add(event);
            this.core.bufferStore.addEventEntries(events);
        }
    }

	/**
	 * Lookup order: first rmnet0, taking its first non-loopback IPv4 address whether or not it is
	 * up. Next, any up interface whose name contains rmnet or ccmni. Last, from Gingerbread on,
	 * any up point-to-point interface. Returns null when nothing matches or the lookup throws.
	 */
	@SuppressLint("NewApi")
    private String findLocalIpv4() {
        try {
            NetworkInterface ni = NetworkInterface.getByName("rmnet0");
            if (ni != null) {
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address.isLoopbackAddress() || !(address instanceof Inet4Address)) {continue;}
                    return address.getHostAddress().toString();
                }
            }

            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface interf = interfaces.nextElement();
                Enumeration<InetAddress> addresses = interf.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address.isLoopbackAddress() || !(address instanceof Inet4Address)) {continue;}

                    if ((interf.getName().contains("rmnet") || interf.getName().contains("ccmni")) && interf.isUp()) {
                        return address.getHostAddress().toString();
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        if (interf.isPointToPoint() && interf.isUp()) {
                            return address.getHostAddress().toString();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            core.appContext.errorLogger.log(ex.toString());
        }
        return null;
    }

    /** Tries to extract the current APN */
    private String getApn() {
        // Returns the APN name, or an empty string when there is no preferred APN row. Returns
        // null when the provider denies access or another error occurs.
        Cursor c = null;
        String apnName = "";

        try {
            // Find the preferred APN
            int preferredApn = 0;
            boolean preferredFound = false;
            c = this.core.context.getContentResolver().query(preferApnUri, new String[]{"_id"}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    preferredApn = c.getInt(0);
                    preferredFound = true;
                }
            }

            // Do a second query only if an APN was found
            if (!preferredFound) {return apnName;}

            // Release the first query
            if (c != null) {c.close();}

            // Find the APN name
            c = null;
            try {
                // preferredApn is an int, so the selection text holds only digits.
                c = this.core.context.getContentResolver().query(carriersUri, new String[]{"apn"}, "_id=" + preferredApn, null, null);
                if (c != null) {
                    if (c.moveToNext()) {
                        apnName = c.getString(0);
                    }
                }
            }
            catch (Exception ex) {
                try {
                    this.core.appContext.errorLogger.log(ex);
                }
                catch (Exception logEx) {
                    // Cannot log, ignore
                }
            }
            finally {
                // Release the second query
                if (c != null) {c.close();}
            }
        }
        catch (SecurityException ex) {
            // Content Provider is not allowed
            try {
                this.core.appContext.errorLogger.log("Could not obtain APN. Reason: " + ex.getMessage());
            }
            catch (Exception logEx) {
                // Cannot log, ignore
            }
            return null;
        }
        catch (Exception ex) {
            try {
                this.core.appContext.errorLogger.log(ex);
            }
            catch (Exception logEx) {
                // Cannot log, ignore
            }
            return null;
        }
        finally {
            // Release the cursor
            if (c != null) {c.close();}
        }
        // This is also empty when the preferred id has no row in carriers.
        return apnName;
    }
	
	/** Unregisters the monitor */
	/**
	 * Reads the current state once (active network, local address, APN), before the first
	 * connectivity broadcast arrives.
	 */
	public final synchronized void initialize() {
		this.activeNetwork = this.connectivityManager.getActiveNetworkInfo();
		this.localIp = findLocalIpv4();
		updateApn();
	}

	public final void unregister(){
		try{
			this.core.context.unregisterReceiver(this);
		}
		catch(Exception ex){
		}
		this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
		if (this.executor instanceof ExecutorService) {((ExecutorService) this.executor).shutdown();}
	}
	
	/** Checks if the device is connected to a network. This does not mean that data connectivity is available */
	public final synchronized boolean isConnected(){
		if(this.activeNetwork == null){
			return false;
		}
		return this.activeNetwork.isConnected();
	}
	
	/** Returns the connectivity type (Mobile, Wifi, None) */
	public final synchronized ConnectivityType getNetworkType(){
		if(this.activeNetwork == null){
			return null;
		}
        return ConnectivityType.fromCodeOrNull(this.activeNetwork.getType());
	}
	
	/** Indicates if the data connection is allowed */
	public final boolean isDataAllowed(){
		// && binds tighter than ||. Data is allowed when not roaming, or when roaming with roaming
		// transfer enabled and a flavor other than NxDroidPassive. The passive flavor is never
		// allowed while roaming.
		return (NxCore.mode != NxEdition.NxDroidPassive && SettingsStore.isAllowDataTransferRoaming() || !this.isRoaming()); 
	}
	
	/** Indicates if the network connection is roaming */
	public final boolean isRoaming(){
		// Wifi never counts as roaming. With no active network, the telephony roaming flag
		// decides.
		if(this.getNetworkType() == ConnectivityType.Wifi){
			return false;
		}
		return this.telephonyManager.isNetworkRoaming();
	}
	
    public final String getWifiIpAddress() {
    	String ip = null;
    	try {
	     	WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
	      	SupplicantState supp = wifiInfo.getSupplicantState();
	      	// Only an associated or completed link yields an address; otherwise the result is
	      	// null.
	      	if(supp == SupplicantState.COMPLETED || supp == SupplicantState.ASSOCIATED){
	     		int i_ip = wifiInfo.getIpAddress();
	     		// getIpAddress holds the first octet in the lowest byte, so 0x0101A8C0 gives
	     		// 192.168.1.1.
	     		ip = Strings.format("%d.%d.%d.%d", 
	                 (i_ip & 0xff),
	                 (i_ip >> 8 & 0xff),
	                 (i_ip >> 16 & 0xff),
	                 (i_ip >> 24 & 0xff));	
    		}
    	} catch (Exception e) {
    		this.core.appContext.errorLogger.log(e.toString());
    	}
    	return ip;
    }
	
	public final boolean isWifiApEnabled() {
		boolean ret = false;
	    try {
	        WifiManager manager = (WifiManager) core.context.getSystemService(Context.WIFI_SERVICE);
	        // Any reflection failure leaves the result false.
	        Method method = WifiManager.class.getDeclaredMethod(StringTable.lookup("getMobileRCError"));
	        method.setAccessible(true);
	        ret = (Boolean) method.invoke(manager);
	    }
	    catch (Exception ex) {
	        ex.printStackTrace();
	    }
	    return ret;
	}

    /** Obtains and stores the APN */
    public final void updateApn() {
        // Check if APN is managed by external app
        String extHost;
        // A stored apn key means an external content provider supplies the APN.
        if (this.core.monitorStore.isProviderAvailable("apn")) {
            extHost = this.core.monitorStore.getProvider();
        }
        else {
            // Manually obtain APN
            this.core.bufferStore.setApn(this.getApn());
            return;
        }

        this.core.appContext.errorLogger.log("Obtain APN from Content Provider: " + extHost);

        // Try to obtain an APN using the external provider
        String apnName = null;
        try {
            // Build preferred APN Uri
            Uri apnUri = Uri.parse("content://" + extHost + "/apn?telephony/carriers");
            Uri preferredApnUri = Uri.parse("content://" + extHost + "/apn?telephony/carriers/preferapn");

            // Fetch preferred APN
            int preferredApn = 0;
            {
                String idColumn[] = {"_id"};
                Cursor fetchPreferredId = this.core.context.getContentResolver().query(preferredApnUri, idColumn, null, null, null);
                if (fetchPreferredId != null) {
                    if (fetchPreferredId.moveToFirst()) {
                        preferredApn = fetchPreferredId.getInt(0);
                    }
                    fetchPreferredId.close();
                }
            }

            // Fetch APN name
            if (preferredApn > 0) {
                Cursor fetchApn = null;
                String args[] = {String.valueOf(preferredApn)};
                fetchApn = this.core.context.getContentResolver().query(apnUri, new String[]{"apn"}, "_id = ?", args, null);
                // A non-null cursor removes the key even when it holds no row, so later calls go
                // through getApn. A null cursor marks the key failed.
                if (fetchApn != null) {
                    // Check if an APN was found
                    if (fetchApn.moveToNext()) {
                        // Store APN temporary
                        apnName = fetchApn.getString(0);
                        this.core.appContext.errorLogger.log("Preferred APN - " + apnName);
                    }

                    // Release resources
                    fetchApn.close();

                    // Prevent further attempts
                    this.core.monitorStore.resetFailureCount("apn");
                }
                else {
                    this.core.appContext.errorLogger.log("Error when retrieving data from apn provider");
                    this.core.monitorStore.incrementFailureCount("apn");
                }
            }
        }
        catch (Exception ex) {
            this.core.appContext.errorLogger.log(ex);
        }

        // Store APN
        this.core.bufferStore.setApn(apnName);
    }

    /**
     * The work is handed to the executor so that onReceive returns quickly on the receiver thread.
     */
    @Override
	public synchronized void onReceive(Context context, Intent intent) {
		// Check action
		if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){return;}

        // Let the executor handle the connectivity change
        if (this.executor == null) {return;}
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                synchronized (ConnectivityMonitor.this) {
                    core.cacheManager.beginEvent("ConnectivityChange");

                    // Update active network
                    activeNetwork = connectivityManager.getActiveNetworkInfo();

                    // Update local Ip
                    localIp = findLocalIpv4();

                    // Wifi event
                    DataTechnology currentTechnology;
                    ConnectivityType currentAdt = core.eventServices.connectivityMonitor.getNetworkType();
                    // A wifi-on event needs a known previous generation that was not wifi, so the
                    // first change after start never records one.
                    if (currentAdt == ConnectivityType.Wifi) {
                        currentTechnology = DataTechnology.Wifi;
                        if (!NxConfig.EasyTaxiMode && currentDdt != null && currentDdt != DataTechnology.NetworkGeneration.Wifi) {
                            core.appContext.errorLogger.log("DETECTED WIFI CONNECTIVITY ON EVENT");
                            storeNetworkEvent(NetworkEventType.WifiConnectivityOn);
                        }
                    }
                    else {
                        // No wifi event
                        if (!NxConfig.EasyTaxiMode) {
                            // A wifi-off event is recorded when the previous generation was wifi
                            // and the new type is not.
                            if (currentDdt != null && currentDdt == DataTechnology.NetworkGeneration.Wifi){
                                core.appContext.errorLogger.log("DETECTED WIFI CONNECTIVITY OFF EVENT");
                                storeNetworkEvent(NetworkEventType.WifiConnectivityOff);
                            }
                        }
                        // Anything that is neither wifi nor mobile, including no network, maps to
                        // DataTechnology.None.
                        currentTechnology = (currentAdt == ConnectivityType.Mobile) ? DataTechnology.fromAndroidDownlinkType(telephonyManager.getNetworkType()) : DataTechnology.None;
                    }

                    // currentDdt is only updated while ddtSwitcher exists. Without it, currentDdt
                    // stays null and no wifi events are recorded.
                    if (core.coreTasks.ddtModule.ddtSwitcher != null) {
                        DataTechnology.NetworkGeneration currentGen = DataTechnology.NetworkGeneration.fromDataTechnology(currentTechnology);

                        if (currentDdt != null && currentDdt != currentGen) {
                            core.appContext.errorLogger.log(Strings.format("SWITCH DDT: %s -> %s", currentDdt.toString(), currentGen.toString()));
                            // switchTo receives the generation held before this change, not
                            // currentGen.
                            core.coreTasks.ddtModule.ddtSwitcher.switchTo(currentDdt);
                        }
                        currentDdt = currentGen;
                    }
                    core.cacheManager.endEvent("ConnectivityChange");
                }
            }
        });
	}
}
