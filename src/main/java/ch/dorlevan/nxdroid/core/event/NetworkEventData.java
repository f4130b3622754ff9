/*
 * Report for a network event: roaming changes add operator details, and Wi-Fi connectivity coming
 * on adds live Wi-Fi connection details; every other event type adds nothing.
 */
package ch.dorlevan.nxdroid.core.event;

import android.net.wifi.WifiInfo;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.b.NetworkStats2.Bucket;

public final class NetworkEventData extends EventReport2 {
    public NetworkEventData(NetworkEvent event, long elapsedSeconds, boolean activeCall) {
        super(event, elapsedSeconds, activeCall);
    }

    @Override
    public final void addEventFields(Bucket nsb, boolean includeRadioInfo) {
        switch (((NetworkEvent) this.event).type) {
            case RoamingAttached:
            case RoamingDetached:
                // Operator fields are written only for an active report.
                if (includeRadioInfo) {
                    addActiveParam("MCC", nsb.stable.maxRtt);
                    addActiveParam("MNC", nsb.stable.minBw);
                    addActiveParam("OPERATOR_NAME", nsb.stable.operatorName);
                    addActiveParam("SIM_OPERATOR", nsb.stable.simOperatorName);
                    return;
                }
                return;
            case WifiConnectivityOn:
                NxCore c = NxCore.getInstance();
                // Read from WifiManager at report time rather than from the bucket, and written
                // whether or not the report is active.
                WifiInfo info = c.eventServices.connectivityMonitor.wifiManager.getConnectionInfo();
                int rssi = info.getRssi();
                int speed = info.getLinkSpeed();
                String bssid = info.getBSSID();
                // An RSSI at or below -200 and a negative link speed are both written as empty
                // values.
                Object obj = (rssi <= -200 ? null : Integer.valueOf(rssi));
                addParam("RSSI", obj);
                addParam("MAC", info.getMacAddress());
                obj = (speed < 0 ? null : Integer.valueOf(speed));
                addParam("LINK_SPEED", obj);
                addParam("IP", c.eventServices.connectivityMonitor.getWifiIpAddress());
                String s = "BSSID";
                // An all-zero BSSID is written as an empty value.
                if ("00:00:00:00:00:00".equals(bssid)) {
                    bssid = null;
                }
                addParam(s, bssid);
                return;
            default:
                return;
        }
    }
}
