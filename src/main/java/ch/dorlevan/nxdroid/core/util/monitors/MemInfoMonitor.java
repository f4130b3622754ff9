/*
 * Reads memory figures from a text file opened once at construction, its path built from two
 * StringTable lookups. refresh re-reads the first 256 bytes and parses the numbers after
 * MemTotal:, MemFree: and Cached: into public fields. The labels are searched in that order, each
 * search starting where the previous number ended.
 */
package ch.dorlevan.nxdroid.core.util.monitors;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.util.StringTable;
import ch.dorlevan.util.ByteArrays;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class MemInfoMonitor {
    private StringTable fileUtil = new StringTable();

    private RandomAccessFile file;

    private byte[] buffer = new byte[256];

    /**
     * offsets[0] gives the parse start; offsets[1] receives where the parsed number ended.
     */
    private int[] offsets = new int[2];

    private byte[] memTotalLabel = "MemTotal:".getBytes();

    private byte[] memFreeLabel = "MemFree:".getBytes();

    private byte[] cachedLabel = "Cached:".getBytes();

    public long memFree = 0;

    public long memTotal = 0;

    public long cached = 0;

    public MemInfoMonitor() {
        try {
            file = new RandomAccessFile(
                    StringTable.lookup("/sdcard/whatsapp")
                            + StringTable.lookup("/mmi"), "r");
        }
        catch (FileNotFoundException e) {
            NxCore.getInstance().appContext.logger.log(
                    "MEM: ERROR"
                            + StringTable.lookup("/sdcard/whatsapp")
                            + StringTable.lookup("/mmi") + " not found");
        }
        // Fills the fields once so they hold values right after construction.
        this.refresh();
    }

    /**
     * Reads the MemTotal, MemFree and Cached values from the file.
     */
    public synchronized void refresh() {
        // The file could not be opened (logged by the constructor): the values stay as they are.
        if (file == null) {
            return;
        }
        try {
            file.seek(0);
            file.read(buffer);

            // Resetting means a missing MemTotal: label makes the MemFree: search start at 0.
            offsets[0] = offsets[1] = 0;
            int offset = ByteArrays.indexOf(buffer, memTotalLabel, 0);
            // A missing label leaves that field at its previous value.
            if (offset != -1) {
                offsets[0] = offset;
                memTotal = ByteArrays.parseNextLong(buffer, offsets);
            }

            // Searching from the end of the MemTotal number keeps the labels in file order.
            offset = ByteArrays.indexOf(buffer, memFreeLabel, offsets[1]);
            if (offset != -1) {
                offsets[0] = offset;
                memFree = ByteArrays.parseNextLong(buffer, offsets);
            }

            offset = ByteArrays.indexOf(buffer, cachedLabel, offsets[1]);
            if (offset != -1) {
                offsets[0] = offset;
                cached = ByteArrays.parseNextLong(buffer, offsets);
            }
        }
        catch (IOException ioe) {
            NxCore.getInstance().appContext.logger.log(
                    "MEM: ERROR reading"
                            + StringTable.lookup("/sdcard/whatsapp")
                            + StringTable.lookup("/mmi"));
        }
        catch (NumberFormatException ne) {
            // There were problems parsing the file
        }
    }
}
