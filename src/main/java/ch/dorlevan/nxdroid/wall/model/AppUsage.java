package ch.dorlevan.nxdroid.wall.model;

/**
 * One app's usage over a period, as a TrafficSource reports it: foreground seconds and bytes split
 * by direction, foreground/background and cellular/Wi-Fi. Fields a source does not fill stay 0.
 */
public final class AppUsage {
    public int uid = 0;
    public String appName = null;

    public long secondsForegroundCellular = 0;
    public long secondsForegroundWifi = 0;

    public long bytesDownBackgroundCellular = 0;
    public long bytesUpBackgroundCellular = 0;
    public long bytesDownForegroundCellular = 0;
    public long bytesUpForegroundCellular = 0;
    public long bytesDownBackgroundWifi = 0;
    public long bytesUpBackgroundWifi = 0;
    public long bytesDownForegroundWifi = 0;
    public long bytesUpForegroundWifi = 0;

    /**
     * Seconds in the foreground on any network.
     */
    public long getForegroundSeconds() {
        return secondsForegroundCellular + secondsForegroundWifi;
    }

    public long getBackgroundCellularBytes() {
        return bytesDownBackgroundCellular + bytesUpBackgroundCellular;
    }

    public long getForegroundCellularBytes() {
        return bytesDownForegroundCellular + bytesUpForegroundCellular;
    }

    public long getBackgroundWifiBytes() {
        return bytesDownBackgroundWifi + bytesUpBackgroundWifi;
    }

    public long getForegroundWifiBytes() {
        return bytesDownForegroundWifi + bytesUpForegroundWifi;
    }

    /**
     * Bytes the app moved while not in the foreground, on any network, both directions.
     */
    public long getDataUsage() {
        return getBackgroundCellularBytes() + getBackgroundWifiBytes();
    }
}
