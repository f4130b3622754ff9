package ch.dorlevan.nxdroid.core.persistence.cache;

import ch.dorlevan.nxdroid.core.NxEdition;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.LogPacket;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class LogPacketStore {

    public NxCore core = NxCore.getInstance();

    /**
     * Re-reads the stored packet by id and updates its status under the persistenceStore lock.
     */
    public final LogPacket setPacketStatus(LogPacket packet, int status) {
        synchronized (core.persistenceStore) {
            LogPacket logPacket = core.persistenceStore.logPackets.findById(packet);
            logPacket.setStatus(status);
            core.persistenceStore.logPackets.cache(logPacket);
            return logPacket;
        }
    }

    /**
     * Not run for the NxDroidPlus flavor. When zips in app_zips total at least 10,485,760 bytes
     * (10 MiB), the newest packets whose zips add up to 10 MiB are kept and every older packet is
     * marked for deletion.
     */
    public final void cleanupZipFiles() {
        if (NxCore.mode != NxEdition.NxDroidPlus) {
            // retrieve all zip files
            File zipsFolder = new File(core.context.getApplicationInfo().dataDir + "/app_zips");
            if (zipsFolder.exists()) {
                File[] files = zipsFolder.listFiles();

                // calculate size sum
                int filesSize = 0;
                for (File file : files) {
                    filesSize += file.length();
                }

                // decide whether cleanup is necessary
                if (filesSize >= 10485760) {

                    // list packets to delete
                    List<LogPacket> packets = core.persistenceStore.logPackets.findAll();
                    if (packets != null && packets.size() != 0) {
                        int from = 0;
                        int to = packets.size() - 1;

                        int delta = 10485760;
                        Collections.sort(packets, new Comparator<LogPacket>() {
                            @Override
                            public int compare(LogPacket lhs, LogPacket rhs) {
                                // Sorted ascending by end timestamp parsed as long, so index 0 is
                                // the oldest; a non-numeric value throws.
                                return Long.parseLong(lhs.getEndTimestamp()) <= Long.parseLong(rhs.getEndTimestamp()) ? -1 : 1;
                            }
                        });

                        // Walks from the newest packet, subtracting zip sizes until 10 MiB is
                        // reached. `to` ends on the newest packet not counted.
                        while (true) {
                            if (delta <= 0) {
                                break;
                            }

                            if (to < 0) {
                                break;
                            }

                            File packetFile = new File(packets.get(to).getZipPath());
                            delta -= packetFile.length();
                            to = to - 1;
                        }

                        // Sizes 4, 4, 3 MiB (newest first) reach -1 MiB after three files. If only
                        // these three exist, `to` is -1 and is reset to 0, so the oldest one is
                        // still marked.
                        if (to < 0 && delta < 0) {
                            to = 0;
                        }

                        if (delta <= 0 && to >= 0) {
                            for (int index = from; index <= to; index++) {
                                LogPacket packet = packets.get(index);
                                // Packets already in status THREE or FOUR are skipped.
                                if (packet.getStatus() != LogPacket.PacketStatus.THREE && packet.getStatus() != LogPacket.PacketStatus.FOUR) {
                                    markPacketsForDeletion(core.persistence.clientRegistry.findClientByInstallId(packet.getInstallId()), packet.getPacketId());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets status THREE on the client's ONE and TWO packets with id up to packetId, logging each
     * zip path. Every loaded entity and filter is discarded after its changes are cached.
     */
    public final void markPacketsForDeletion(Client client, int packetId) {
        synchronized (core.persistenceStore) {
            // mark packets in status ONE
            LogPacket query = core.persistenceStore.logPackets.createEntity();
            query.setStatus(LogPacket.PacketStatus.ONE);
            query.setInstallId(client.getInstallId());
            List<LogPacket> packets = core.persistenceStore.logPackets.findReferences(query);
            for (LogPacket packet : packets) {
                if (packet.getPacketId() <= packetId) {
                    core.appContext.errorLogger.log("Marked for deletion: " + packet.getZipPath());
                    packet.setStatus(LogPacket.PacketStatus.THREE);
                    core.persistenceStore.logPackets.cache(packet);
                }
                core.persistenceStore.logPackets.discard(packet);
            }
            core.persistenceStore.logPackets.discard(query);

            // mark packets in status TWO
            query = core.persistenceStore.logPackets.createEntity();
            query.setStatus(LogPacket.PacketStatus.TWO);
            query.setInstallId(client.getInstallId());
            packets = core.persistenceStore.logPackets.findReferences(query);
            for (LogPacket packet2 : packets) {
                if (packet2.getPacketId() <= packetId) {
                    core.appContext.errorLogger.log("Marked for deletion: " + packet2.getZipPath());
                    packet2.setStatus(LogPacket.PacketStatus.THREE);
                    core.persistenceStore.logPackets.cache(packet2);
                }
                core.persistenceStore.logPackets.discard(packet2);
            }
            core.persistenceStore.logPackets.discard(query);
        }
    }
}
