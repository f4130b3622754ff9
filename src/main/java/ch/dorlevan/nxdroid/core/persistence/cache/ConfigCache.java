/*
 * Reads and updates the per-install configuration record, creating a default one the first time an
 * install id is asked for. Every method holds the persistence store lock. All methods except save
 * go through getConfig, so callers don't have to create the record themselves. Setters only cache
 * their change, which reaches storage when save or another flush runs.
 */
package ch.dorlevan.nxdroid.core.persistence.cache;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.multisdk.MultiSdkChecker;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.persistence.sqlite.BaseCacheDao;

public final class ConfigCache {

    public NxCore core = NxCore.getInstance();

    /**
     * A missing record is created with defaults, cached and flushed at once, so the next lookup
     * finds it. The defaults are refresh periods of 3600 and 1200, refresh timestamps of "0",
     * reload flags off, and the QoS, QoE and battery drainage percentage unset.
     */
    public final Config getConfig(String installId) {

        synchronized (core.persistenceStore) {

            Config config = core.persistenceStore.configs.findById(installId);

            if (config == null) {

                config = core.persistenceStore.configs.createEntity();
                config.setInstallId(installId);
                config.setReloadDynamicConfig(false);
                config.setReloadStaticConfig(false);
                config.setLastDynamicRefreshTimestamp("0");
                config.setLastStaticRefreshTimestamp("0");
                config.setDynamicRefreshPeriod(3600);
                config.setStaticRefreshPeriod(1200);
                config.setActivityRadioUploadThreshold(10000);
                config.setActivityRadioDownloadThreshold(20000);
                config.setActivityIpUploadThreshold(10000);
                config.setActivityIpDownloadThreshold(20000);
                config.setActiveIpPcap(false);
                config.setActiveLayer3Pcap(false);
                config.setGpsQuotaEnabled(true);
                config.setGpsHourQuota(180);
                config.setGpsDayQuota(1200);
                config.setGpsLowBatteryValue(15);
                config.setAllowHeatMapRequests(Config.HeatMapSetting.DEFAULT);
                config.setQosStatus(null);
                config.setQoeStatus(null);
                config.setBatteryDrainageEventPercentage(null);
                config.setBatteryDrainageEventPeriod(120);
                // Five minutes expressed in seconds, 300.
                config.setSmsSessionDuration(5 * 60);

                core.persistenceStore.configs.cache(config);
                ((BaseCacheDao) core.persistenceStore.configs).flush();

                core.appContext.logger.log("Creating DEFAULT config");
            }

            return config;

        }

    }

    /**
     * Writes all cached config changes to storage; the setters in this class rely on it to
     * persist.
     */
    public final void save() {
        synchronized (core.persistenceStore) {
            ((BaseCacheDao) core.persistenceStore.configs).flush();
        }
    }


    /**
     * Stores the time as its decimal string, in the same form as the "0" default.
     */
    public final void setDynamicRefreshTimestamp(String installId, long timestamp) {

        synchronized (core.persistenceStore) {

            Config config = getConfig(installId);

            config.setLastDynamicRefreshTimestamp(String.valueOf(timestamp));
            core.persistenceStore.configs.cache(config);

            return;

        }

    }


    public final void setReloadDynamicConfig(String installId, Boolean reload) {

        synchronized (core.persistenceStore) {

            Config config = getConfig(installId);

            config.setReloadDynamicConfig(reload);
            core.persistenceStore.configs.cache(config);

            return;

        }

    }


    public final void setOperatorWhiteList(String installId, Boolean enabled) {

        synchronized (core.persistenceStore) {

            Config config = getConfig(installId);

            config.setOperatorWhiteListEnabled(enabled);
            core.persistenceStore.configs.cache(config);

            return;

        }

    }


    /**
     * A null flag reads as false.
     */
    public final Boolean getReloadDynamicConfig2(String installId) {

        synchronized (core.persistenceStore) {

            Config config = getConfig(installId);

            Boolean reloadConfig = config.getReloadDynamicConfig();

            if (reloadConfig == null) {
                reloadConfig = false;
            }

            return reloadConfig;

        }

    }



    /**
     * Recomputes the current client's slave flag from the conflicting-app check. The change is
     * cached but not flushed, and nothing happens when no client resolves.
     */
    public final void updateSlaveFlag() {

        synchronized (core.persistenceStore) {

            Client currentClient = core.persistence.clientRegistry.getCurrentClient();

            if (currentClient != null) {
                Config config = getConfig(currentClient.getInstallId());
                config.setSlave(MultiSdkChecker.hasConflictingApp(core.context));

                core.persistenceStore.configs.cache(config);

                core.appContext.logger.log(" - Is SLAVE: " + config.getSlave());
            }

        }

    }


    public final void setStaticRefreshTimestamp(String installId, long timestamp) {

        synchronized (core.persistenceStore) {

            Config config = getConfig(installId);

            config.setLastStaticRefreshTimestamp(String.valueOf(timestamp));
            core.persistenceStore.configs.cache(config);

            return;

        }

    }


    /**
     * An IllegalStateException while fetching or caching is swallowed, so callers get no error.
     */
    public final void setReloadStaticConfig(String installId, Boolean reload) {

        synchronized (core.persistenceStore) {

            try {
                Config config = getConfig(installId);

                config.setReloadStaticConfig(reload);
                core.persistenceStore.configs.cache(config);
            } catch (IllegalStateException e) {
            }

        }

    }


    public final Boolean getReloadStaticConfig2(String installId) {

        synchronized (core.persistenceStore) {

            Config config = getConfig(installId);

            Boolean reloadConfig = config.getReloadStaticConfig();

            if (reloadConfig == null) {
                reloadConfig = false;
            }

            return reloadConfig;

        }

    }


    /**
     * Returns null when no current client resolves.
     */
    public final String getClientId2() {

        synchronized (core.persistenceStore) {

            Client currentClient = core.persistence.clientRegistry.getCurrentClient();

            return currentClient == null ? null : getConfig(currentClient.getInstallId())
                    .getClientId();

        }

    }


    /**
     * Returns 0 when no current client resolves. The stored duration is cut to an int before being
     * widened back to long.
     */
    public final long getSmsSessionDuration2() {
        synchronized (core.persistenceStore) {

            Client currentClient = core.persistence.clientRegistry.getCurrentClient();

            return currentClient == null ? 0L : getConfig(currentClient.getInstallId())
                    .getSmsSessionDuration().intValue();

        }
    }


}
