package ch.dorlevan.nxdroid.core.persistence.cache;

import android.util.SparseBooleanArray;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.nxdroid.core.persistence.entities.OperatorWhiteList;
import ch.dorlevan.persistence.sqlite.BaseCacheDao;
import ch.dorlevan.util.Strings;

import java.util.List;

/**
 * Per-client operator white list keyed by mcc * 1000 + mnc, plus a memo of the last lookup.
 */
public final class OperatorWhiteListCache {
    private NxCore core = NxCore.getInstance();

    private SparseBooleanArray supportedOperators = new SparseBooleanArray();
    private boolean whiteListEnabled = false;
    private Integer lastMcc = null;
    private Integer lastMnc = null;
    private Boolean lastSupported = null;

    /**
     * A null client flag keeps the previous whiteListEnabled. The last-lookup memo is cleared so
     * results from an older list are not reused.
     */
    public final synchronized void loadOperatorWhiteList(String installId) {
        this.supportedOperators.clear();
        Config config = this.core.persistence.configCache.getConfig(installId);
        Boolean enabled = config.getOperatorWhiteListEnabled();
        if (enabled != null) {
            this.whiteListEnabled = enabled;
        }

        if (this.whiteListEnabled) {
            OperatorWhiteList initializer = this.core.persistenceStore.operatorWhiteLists.createEntity();
            initializer.setInstallId(installId);
            List<OperatorWhiteList> whiteList = this.core.persistenceStore.operatorWhiteLists.findReferences(initializer);
            for (OperatorWhiteList white : whiteList) {
                // e.g. mcc 228 with mnc 1 gives key 228001; keys stay distinct only while mnc is
                // below 1000.
                this.supportedOperators.put((white.getMcc() * 1000) + white.getMnc(), true);
            }
        }

        this.lastMnc = this.lastMcc = null;
        this.lastSupported = null;
        if (this.whiteListEnabled) {
            this.core.appContext.errorLogger.log(Strings.format("Client %s operator white list size: %d", installId, this.supportedOperators.size()));
        }
    }

    /**
     * Always true while the white list is disabled. A missing mcc or mnc falls back to the
     * client's stored last result. Repeating the last pair returns the memo without touching the
     * store.
     */
    public final synchronized boolean isOperatorSupported(Client client, Integer mcc, Integer mnc) {
        boolean result = true;
        if (this.whiteListEnabled) {
            if (mcc != null && mnc != null) {
                if (lastMcc == null && lastMnc == null) {
                    result = this.evaluateOperator(client, mcc, mnc);
                } else {
                    if (lastMcc == mcc && lastMnc == mnc) {
                        result = this.lastSupported;
                    } else {
                        result = this.evaluateOperator(client, mcc, mnc);
                    }
                }
            } else {
                result = client.getLastOperatorSupported();
            }
        }
        return result;
    }

    private boolean evaluateOperator(Client client, Integer mcc, Integer mnc) {
        // SparseBooleanArray.get returns false for absent keys, so unlisted operators are
        // unsupported.
        this.lastSupported = this.supportedOperators.get((mcc * 1000) + mnc);
        this.lastMcc = mcc;
        this.lastMnc = mnc;

        // store the result on the client
        ClientRegistry registry = this.core.persistence.clientRegistry;
        boolean supported = this.lastSupported;
        // The client is refreshed before the flag is set, then cached and flushed under the
        // persistenceStore lock.
        synchronized (registry.core.persistenceStore) {
            registry.core.persistenceStore.clients.cacheById(client, client);
            client.setLastOperatorSupported(supported);
            registry.core.persistenceStore.clients.cache(client);
            ((BaseCacheDao) registry.core.persistenceStore.clients).flush();
        }
        return this.lastSupported;
    }
}
