package ch.dorlevan.nxdroid.wall;

/**
 * settings wrapper to access and manage features settings
 *
 */

public class Settings {
    private WallManager.Services store;

    /**
     * Holds the services object as given. Both accessors go through its settingsStore on every call,
     * so no value is cached here.
     */
    public Settings(WallManager.Services store) {
        this.store = store;
    }

    /**
     * getNoConnectivityCheckTime
     * @return long
     */
    public long getNoConnectivityCheckTime() {
        return store.settingsStore.getNoConnectivityCheckTime();
    }

    /**
     * setNoConnectivityCheckTime
     * @param millis no connectivity check time
     */
    public void setNoConnectivityCheckTime(long millis){
        store.settingsStore.setNoConnectivityCheckTime(millis);
    }
}
