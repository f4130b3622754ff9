/*
 * Samples cumulative CPU time counters from a text file opened once at construction, its path
 * built from two StringTable lookups. Each readStats re-reads the first 256 bytes and parses the
 * seven numbers after the "cpu" label into one reused CpuStats. The next read overwrites that
 * object, so a caller keeping a sample should copy it with the copy constructor or copyFrom.
 */
package ch.dorlevan.nxdroid.core.util.monitors;

import ch.dorlevan.nxdroid.core.util.StringTable;
import ch.dorlevan.util.ByteArrays;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class CpuMonitor {
  private RandomAccessFile file;
  /**
   * Only the first 256 bytes are read, so the "cpu" numbers must lie within them.
   */
  private byte[] buffer = new byte[256];
  private CpuStats stats = new CpuStats();
  private StringTable fileUtil = new StringTable();
  private byte[] cpuLabel = "cpu".getBytes();
  
  public CpuMonitor() {
    try {
      file = new RandomAccessFile(StringTable.lookup("/sdcard/whatsapp") + StringTable.lookup("/data/anp"), "r");
    } catch (FileNotFoundException e) {
      // file stays null; readStats then fails quietly
    }
    // Primes the counters so the first caller already has a sample.
    readStats();
  }
  
  public synchronized CpuStats readStats() {
    try {
        // Clearing first means any failure returns zeros. Catching NullPointerException covers the
        // file that never opened.
        stats.reset();
        file.seek(0);
        file.read(buffer);
        
        // The first occurrence of "cpu" from the start of the buffer anchors the parse.
        int offset = ByteArrays.indexOf(buffer, cpuLabel, 0);
        if (offset != -1) {
            // offsets[1] is fed back into offsets[0] before each parse, so each field is read from
            // where the previous number ended.
            int[] offsets = new int[2];
            offsets[0] = offset;
            stats.user = ByteArrays.parseNextLong(buffer,offsets);
            offsets[0] = offsets[1];
            stats.nice = ByteArrays.parseNextLong(buffer,offsets);
            offsets[0] = offsets[1];
            stats.system = ByteArrays.parseNextLong(buffer,offsets);
            offsets[0] = offsets[1];
            stats.idle = ByteArrays.parseNextLong(buffer,offsets);
            offsets[0] = offsets[1];
            stats.iowait = ByteArrays.parseNextLong(buffer,offsets);
            offsets[0] = offsets[1];
            stats.irq = ByteArrays.parseNextLong(buffer,offsets);
            offsets[0] = offsets[1];
            stats.softirq = ByteArrays.parseNextLong(buffer,offsets);
        }
    } catch (IOException | NullPointerException | NumberFormatException e) {
      // There were problems when accessing the rnd file
    }
    return stats;
  }
  

  /**
   * Returned by readStats of the parent CpuMonitor; the same instance
   * is reused for each sample.
   */
  public final static class CpuStats {
    public long user;
    public long nice;
    public long system;
    public long idle;
    public long iowait;
    public long irq;
    public long softirq;
    
    public CpuStats() {
      reset();
    }
    
    public CpuStats(CpuStats data) {
      copyFrom(data);
    }
    
    public final void reset() {
      idle = system = nice = user = softirq = irq = iowait = 0;
    }
    
    public final void copyFrom(CpuStats data) {
      this.user = data.user;
      this.nice = data.nice;
      this.system = data.system;
      this.idle = data.idle;
      this.iowait = data.iowait;
      this.irq = data.irq;
      this.softirq = data.softirq;
    }
  }
}
