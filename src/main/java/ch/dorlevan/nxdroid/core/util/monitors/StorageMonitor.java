/*
 * Measures free and total space of the data directory with StatFs, at construction and on each
 * refresh. It stores the results in availableKb and totalKb and logs them.
 */
package ch.dorlevan.nxdroid.core.util.monitors;

import android.os.Environment;
import android.os.StatFs;

import ch.dorlevan.nxdroid.core.NxCore;

public final class StorageMonitor {
  private NxCore core = NxCore.getInstance();
  
  public long availableKb = 0;
  public long totalKb = 0;
  
  public StorageMonitor() {
    refresh();
  }
  
  @SuppressWarnings("deprecation")
  public final void refresh() {
    StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
    // Casting to long before multiplying avoids int overflow: 4096-byte blocks times 1,000,000
    // blocks is 4,096,000,000, past the int maximum.
    long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
    long totalBytes = (long)stat.getBlockSize() * (long)stat.getBlockCount();
    // Divides by 1000, so 4,096,000,000 bytes becomes 4,096,000.
    availableKb = bytesAvailable / 1000;
    totalKb = totalBytes / 1000;
    core.appContext.errorLogger.log("Internal space available (free/total): "+availableKb+"/"+totalKb);
  }
}
