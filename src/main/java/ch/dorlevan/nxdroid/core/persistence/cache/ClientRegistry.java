/*
 * Maps the device to a persisted client record and keeps that record's counters and log packet
 * states in step. A user id is derived by the configured id method and cached for the process.
 * resolveClient uses that id to find a stored client, or to create one and schedule its
 * registration. The other methods hold the persistence store lock, change the client or its log
 * packets, and flush the clients DAO so the change reaches storage at once.
 */
package ch.dorlevan.nxdroid.core.persistence.cache;

import android.os.Build;
import android.provider.Settings;

import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.multisdk.MultiSdkChecker;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Client.Status;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.nxdroid.core.persistence.entities.LogPacket;
import ch.dorlevan.nxdroid.core.persistence.entities.LogPacket.PacketStatus;
import ch.dorlevan.persistence.sqlite.BaseCacheDao;
import ch.dorlevan.util.Strings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public final class ClientRegistry {

    public NxCore core = NxCore.getInstance();
    /**
     * Derived user id. Null means it was not yet derived or derivation gave nothing, so
     * resolveUserId tries again on the next call.
     */
    private String cachedUserId = null;

    /**
     * Id methods 0 and 2, both derived from the device id argument of resolveUserId.
     */
    private static final HashSet<Integer> SIMPLE_ID_METHODS = new HashSet<Integer>() {
        {
            add(0);
            add(2);
        }
    };

    // First six characters of the device id followed by random hex digits
    public static String buildInstallId() {
        // With a device id the result is 32 characters: six from the device id plus the last 26 of
        // the 32-digit random hex string. Without one it returns an empty string, which
        // resolveUserId turns into null.
        StringBuilder uuid = new StringBuilder();

        String deviceId = NxCore.getInstance().locationProvider.getDeviceId();

        if (deviceId != null && !deviceId.isEmpty()) {

            uuid.append(deviceId.substring(0, 6));

            String random = randomHexId();

            uuid.append(random.substring(6, random.length()));
        }

        return uuid.toString();
    }

    public static boolean isSimpleUserIdMethod() {
        return SIMPLE_ID_METHODS.contains(NxConfig.UserIdMethod);
    }

    /**
     * Joins both halves of a random UUID as hex, each left-padded with zeros to 16 digits, giving
     * exactly 32 digits. For example, a high half of 0x1a becomes fourteen zeros followed by "1a".
     */
    private static String randomHexId() {
        UUID uuid = UUID.randomUUID();

        String hex1 = Long.toHexString(uuid.getMostSignificantBits());
        String hex2 = Long.toHexString(uuid.getLeastSignificantBits());

        StringBuilder sb = new StringBuilder();

        for (int i = hex1.length(); i < 16; ++i) {
            sb.append('0');
        }

        sb.append(hex1);

        for (int i = hex2.length(); i < 16; ++i) {
            sb.append('0');
        }

        sb.append(hex2);

        return sb.toString();
    }

    private String deviceIdHash() {
        // Id method 4 hashes the platform ANDROID_ID joined with the server company id, not the
        // device id argument, so the value depends on both the device and the company.
        String id = Settings.Secure.getString(core.context.getContentResolver(), Settings.Secure.ANDROID_ID) + SettingsStore.getServerCompanyId();

        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            core.appContext.errorLogger.log(
                    "SHA-1 is not implemented on this device");
            // A null here leaves the user id null, so resolveClient returns no client and the next
            // call derives again.
            return null;
        }

        sha1.update(id.getBytes());

        byte hash[] = sha1.digest();

        // Only the hex digest after its first eight characters is kept as the id.
        return Strings.toHex(hash).substring(8);
    }

    /**
     * Synchronized together with setCachedUserId, so a value written on one thread is visible on
     * others.
     */
    private synchronized String getCachedUserId() {
        return cachedUserId;
    }

    /**
     * Uses the same digest scheme as deviceIdHash, applied to a caller-given id: the device id for
     * method 2 and the IMSI for method 3. A null input gives null instead of a hash.
     */
    private String hashUserId(String id) {
        if (id != null) {
            id += SettingsStore.getServerCompanyId();

            MessageDigest sha1;

            try {
                sha1 = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {
                core.appContext.errorLogger.log(
                        "SHA-1 is not implemented on this device");
                return null;
            }

            sha1.update(id.getBytes());

            byte hash[] = sha1.digest();
            return Strings.toHex(hash).substring(8);
        } else {
            return null;
        }
    }

    /**
     * Resolves with the device id reported by the location provider. Returns null when no user id
     * can be derived or the database is not open.
     */
    public final Client getCurrentClient() {

        String deviceId = NxCore.getInstance().locationProvider.getDeviceId();

        return this.resolveClient(deviceId);

    }

    /**
     * Under method 1, user ids are install ids with a random tail, so a freshly built id never
     * equals a stored one. Clients are matched instead on the first six characters, the device id
     * part. Other methods store the exact id and look it up directly. A null or empty id returns
     * null.
     */
    private Client findClientByUserId(String userId) {
        Client client = null;
        if (userId != null && !userId.isEmpty()) {
            if (NxConfig.UserIdMethod == 1) {
                if (userId.length() > 6) {
                    String installIdPrefix = userId.substring(0, 6);

                    // Scans every stored client and takes the first prefix match. With the prefix
                    // "abc123", a stored id "abc123f0..." matches whatever its random tail is.
                    for (Client c : core.persistenceStore.clients.findAll()) {
                        String candidateUserId = c.getUserId();

                        if (candidateUserId != null && candidateUserId.length() > 6) {
                            String candidatePrefix = candidateUserId.substring(0, 6);
                            if (candidatePrefix.equals(installIdPrefix)) {
                                client = core.persistenceStore.clients.findById(candidateUserId);
                                break;
                            }
                        } else {
                            try {
                                core.appContext.logger.log("Client with UserId with invalid value");
                            } catch (Exception e2) {
                            }
                        }
                    }
                } else {
                    try {
                        core.appContext.logger.log("UserId with invalid value");
                    } catch (Exception e2) {
                    }
                }
            } else {
                client = core.persistenceStore.clients.findById(userId);
            }
        }
        return client;
    }

    /**
     * Nothing is looked up unless a user id exists and the database is open. A miss goes through
     * findOrCreateClient, which checks again under the store lock. The resulting client is then
     * scheduled for registration when the service logic is available.
     */
    public final Client resolveClient(String deviceId) {
        Client client = null;

        String userId = resolveUserId(deviceId);

        if (userId != null && core.persistenceStore.db != null && core.persistenceStore.db.isOpen()) {
            client = findClientByUserId(userId);
            if (client == null) {
                client = findOrCreateClient(userId);
                if (client != null) {
                    if (core != null && core.coreTasks != null && core.coreTasks.serviceLogic != null) {
                        core.coreTasks.serviceLogic.scheduleRegistration(client);
                    }
                }
            }
        }

        return client;

    }

    /**
     * Derivation runs only while the cache is null. Once a non-null id is cached, later calls
     * return it and ignore the deviceId argument.
     */
    public final String resolveUserId(String deviceId) {
        if (getCachedUserId() == null) {
            String uniqueId;

            String imsi = NxCore.getInstance().locationProvider.getImsi();

            // A device id shorter than 14 characters counts as absent. A null device id is still
            // passed to normalize.
            if (deviceId == null || deviceId.length() >= 14) {
                deviceId = Strings.normalize(deviceId);
            } else {
                deviceId = null;
            }

            // Each method yields either an id or null. For method 5, a missing, empty or "unknown"
            // serial counts as none.
            switch (NxConfig.UserIdMethod) {
                case 0:
                    uniqueId = deviceId;
                    break;
                case 1:
                    uniqueId = buildInstallId();
                    // An empty install id means the device id was missing.
                    if (uniqueId.isEmpty())
                        uniqueId = null;
                    break;
                case 2:
                    uniqueId = hashUserId(deviceId);
                    break;
                case 3:
                    uniqueId = hashUserId(imsi);
                    break;
                case 4:
                    uniqueId = deviceIdHash();
                    break;
                case 5:
                    String serial = Build.SERIAL;
                    if (serial == null || serial.isEmpty() || serial.equalsIgnoreCase("unknown"))
                        uniqueId = null;
                    else
                        uniqueId = serial;
                    break;
                default:
                    uniqueId = null;
                    break;
            }

            setCachedUserId(uniqueId);
        }

        return getCachedUserId();
    }

    public final synchronized void setCachedUserId(String cachedUserId) {
        this.cachedUserId = cachedUserId;
    }

    /**
     * Checks again inside the store lock, so two callers that both missed do not create two
     * records for one user id.
     */
    public final Client findOrCreateClient(String userId) {

        if (userId == null) {
            return null;
        }

        Client client;

        synchronized (core.persistenceStore) {


            client = findClientByUserId(userId);
            if (client == null) {
                // New clients start with the session, packet, expected-packet and db counters at
                // 1, the secured packet id at 0, and status PendingRegister. The install id is
                // built afresh, so under method 1 it shares only its first six characters with the
                // user id.
                client = core.persistenceStore.clients.createEntity();
                client.setUserId(userId);
                client.setInstallId(buildInstallId());
                client.setNextSessionId(1);
                client.setNextPacketId(1);
                client.setExpectedPacketId(1);
                client.setSecuredPacketId(0);
                client.setStatus(Status.PendingRegister);
                client.setNextDbId(1);
                client.setLastOperatorSupported(true);

                // Flushing right away persists the record before it is logged and returned.
                core.persistenceStore.clients.cache(client);
                ((BaseCacheDao) core.persistenceStore.clients).flush();

                core.appContext.logger.log(Strings.format("client: %s, UserID: %s", client.getInstallId(), client.getUserId()));
            }

        }

        return client;

    }

    public final Client findClientByInstallId(String installId) {
        Client client;

        synchronized (core.persistenceStore) {
            // Query by example: a throwaway entity carrying only the install id selects the
            // matching clients, and is discarded afterwards so it is never stored.
            client = core.persistenceStore.clients.createEntity();
            client.setInstallId(installId);

            List<Client> result = core.persistenceStore.clients.findReferences(client);
            core.persistenceStore.clients.discard(client);

            if (result.size() > 0) {
                // When several clients match, the first one returned is used.
                client = result.get(0);
            } else {
                client = null;
            }

        }

        return client;
    }

    /**
     * Applies the client's current permissions to its pending packets. Sessions no longer allowed
     * are invalidated first. Then every packet in status ONE whose trigger type is disallowed
     * moves to status THREE and is cached. Manual and Scheduled triggers both follow the
     * active-test flag.
     */
    public final void promoteWaitingLogPackets(Client client) {

        synchronized (core.persistenceStore) {

            Config config = core.persistence.configCache.getConfig(client.getInstallId());

            if (config != null) {



                core.persistence.sessionManager.invalidateDisallowed(client);

                LogPacketStore logPackets = core.persistence.logPacketStore;
                if (client != null) {
                    Config clientConfig = logPackets.core.persistence.configCache.getConfig(client.getInstallId());
                    if (clientConfig != null) {
                        boolean passiveAllowed = clientConfig.getPassiveSessionsAllowed();
                        boolean feedbackAllowed = clientConfig.getFeedbackSessionsAllowed();
                        boolean oneButtonAllowed = clientConfig.getOneButtonTestAllowed();
                        boolean activeAllowed = clientConfig.getActiveTestAllowed();

                        LogPacket referencePacket = logPackets.core.persistenceStore.logPackets.createEntity();
                        referencePacket.setInstallId(client.getInstallId());
                        referencePacket.setStatus(PacketStatus.ONE);

                        // Pending packets of session types that are no longer allowed wait for deletion
                        for (LogPacket packetEntity : logPackets.core.persistenceStore.logPackets.findReferences(referencePacket)) {
                            if (packetEntity.getSessionTrigger() == JobTrigger.Passive && !passiveAllowed
                                    || packetEntity.getSessionTrigger() == JobTrigger.Feedback && !feedbackAllowed
                                    || packetEntity.getSessionTrigger() == JobTrigger.Onebutton && !oneButtonAllowed
                                    || packetEntity.getSessionTrigger() == JobTrigger.Manual && !activeAllowed
                                    || packetEntity.getSessionTrigger() == JobTrigger.Scheduled && !activeAllowed) {
                                packetEntity.setStatus(PacketStatus.THREE);
                                logPackets.core.persistenceStore.logPackets.cache(packetEntity);
                                logPackets.core.appContext.logger.log("Promoted logPacket: " + packetEntity.getPacketId()
                                        + " to waiting zip delete for client: " + client.getUserId());
                            }
                        }

                        // The reference entity only served as a query template and is dropped from
                        // the cache.
                        logPackets.core.persistenceStore.logPackets.discard(referencePacket);
                    }
                }
            }

        }

    }

    /**
     * Persists the Blacklisted status first. It then moves every packet of the install id to
     * status THREE unless it is already FOUR, and finally invalidates the client's sessions.
     */
    public final void blacklistClient(Client client) {

        synchronized (core.persistenceStore) {

            core.persistenceStore.clients.cacheById(client, client);
            client.setStatus(Status.Blacklisted);
            core.persistenceStore.clients.cache(client);
            ((BaseCacheDao) core.persistenceStore.clients).flush();

            LogPacket referencePacket = core.persistenceStore.logPackets.createEntity();
            referencePacket.setInstallId(client.getInstallId());

            List<LogPacket> packetList = core.persistenceStore.logPackets
                    .findReferences(referencePacket);

            for (LogPacket packetEntity : packetList) {
                if (packetEntity.getStatus() != PacketStatus.FOUR) {
                    packetEntity.setStatus(PacketStatus.THREE);
                    core.persistenceStore.logPackets.cache(packetEntity);
                }
                // Each packet is released from the cache after the check, whether or not its
                // status changed.
                core.persistenceStore.logPackets.discard(packetEntity);
            }

            core.persistenceStore.logPackets.discard(referencePacket);


            core.persistence.sessionManager.invalidateSessions(client);

        }

    }

    public final void setClientStatus(Client client, Status status) {

        synchronized (core.persistenceStore) {

            core.persistenceStore.clients.cacheById(client, client);
            client.setStatus(status);
            core.persistenceStore.clients.cache(client);
            ((BaseCacheDao) core.persistenceStore.clients).flush();

        }

    }

    /**
     * Raises the next packet id so it never falls below the expected one: next 5 with expected 8
     * gives next 8, while expected 3 leaves next at 5. When the expected id actually changes,
     * pending status-ONE packets with ids up to and including it move to status TWO. A repeated
     * call with the same id leaves packets alone.
     */
    public final Client updateExpectedPacketId(Client instance, int expectedPacketId) {
        synchronized (core.persistenceStore) {
            core.persistenceStore.clients.cacheById(instance, instance);

            int oldExpectedPacketId = instance.getExpectedPacketId();

            instance.setExpectedPacketId(expectedPacketId);

            if (expectedPacketId > instance.getNextPacketId())
                instance.setNextPacketId(expectedPacketId);

            core.persistenceStore.clients.cache(instance);
            ((BaseCacheDao) core.persistenceStore.clients).flush();

            if (expectedPacketId != oldExpectedPacketId) {
                LogPacketStore logPackets = core.persistence.logPacketStore;
                synchronized (logPackets.core.persistenceStore) {
                    LogPacket referencePacket = logPackets.core.persistenceStore.logPackets.createEntity();
                    referencePacket.setStatus(PacketStatus.ONE);
                    referencePacket.setInstallId(instance.getInstallId());

                    // Pending packets up to the expected id are marked as sent
                    for (LogPacket packetEntity : logPackets.core.persistenceStore.logPackets.findReferences(referencePacket)) {
                        if (packetEntity.getPacketId() <= expectedPacketId) {
                            packetEntity.setStatus(PacketStatus.TWO);
                            logPackets.core.persistenceStore.logPackets.cache(packetEntity);
                        }
                        logPackets.core.persistenceStore.logPackets.discard(packetEntity);
                    }

                    logPackets.core.persistenceStore.logPackets.discard(referencePacket);
                }
            }

        }


        return instance;
    }

    /**
     * Stores the new secured id. Only when it differs from the old one does it ask the log packet
     * store to mark packets for deletion up to that id.
     */
    public final Client updateSecuredPacketId(Client instance, int securedPacketId) {
        synchronized (core.persistenceStore) {
            core.persistenceStore.clients.cacheById(instance, instance);

            int oldSecuredPacketId = instance.getSecuredPacketId();
            instance.setSecuredPacketId(securedPacketId);

            core.persistenceStore.clients.cache(instance);
            ((BaseCacheDao) core.persistenceStore.clients).flush();

            if (securedPacketId != oldSecuredPacketId) {
                core.persistence.logPacketStore.markPacketsForDeletion(instance, securedPacketId);
            }
        }

        return instance;

    }

    /**
     * Hands out ids in sequence and persists the counter before returning: a stored next id of 7
     * returns 7 and saves 8. A null client, or any status other than Registered, throws
     * IllegalStateException.
     */
    public final int nextDbId(Client client) {
        synchronized (core.persistenceStore) {
            if (client != null && (client.getStatus() == Status.Registered )) {
                int nextDbId = client.getNextDbId();
                client.setNextDbId(nextDbId + 1);

                core.persistenceStore.clients.cache(client);
                ((BaseCacheDao) core.persistenceStore.clients).flush();

                return nextDbId;
            } else {
                throw new IllegalStateException("Client not registered or blacklisted");
            }
        }
    }


    /**
     * Fetches the config once to check that it exists, then again under the config cache's store
     * lock. It sets the QoS and QoE values and the slave flag, which is true when a conflicting
     * app is found. The config is then cached and flushed through save.
     */
    public final void updateQosStatus(Client client, Integer qosStatus, Integer qoeStatus) {

        synchronized (core.persistenceStore) {
            if (core.persistence.configCache.getConfig(client.getInstallId()) != null) {
                ConfigCache configCache = core.persistence.configCache;
                String installId = client.getInstallId();
                synchronized (configCache.core.persistenceStore) {
                    Config config = configCache.getConfig(installId);
                    if (config != null) {
                        config.setQoeStatus(qoeStatus);
                        config.setQosStatus(qosStatus);
                        config.setSlave(MultiSdkChecker.hasConflictingApp(configCache.core.context));
                        configCache.core.persistenceStore.configs.cache(config);
                        configCache.core.persistence.configCache.save();
                        configCache.core.appContext.logger.log("Passive allowed: " + config.getPassiveSessionsAllowed() + " - Is SLAVE: "
                                + config.getSlave() + " - Feedback allowed: " + config.getFeedbackSessionsAllowed()
                                + " - One button allowed: " + config.getOneButtonTestAllowed() + " - QoS status: "
                                + config.getActiveTestAllowed());
                    }
                }
            }

        }

    }

}
