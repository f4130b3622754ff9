/*
 * Holds a point-in-time copy of a connectivity test's progress: the per-task reports, the
 * connectivity type at start and now, the running task and whether the test has ended.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.connectivitytest.state;

import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.reports.ConnectivityTaskReport;

import java.util.HashMap;

public final class ConnectivityTestSnapshot {
   public boolean                                        finished;
   public HashMap<Types.ConnectivityTaskType, ConnectivityTaskReport> reports;
   public Types.ConnectivityType     initialType;
   public Types.ConnectivityType     networkType;
   public Types.ConnectivityTaskType taskType;

   /**
    * Stores every argument by reference; ConnectivityTestState.snapshot passes in a fresh map, so
    * later test events don't show up here.
    */
   public ConnectivityTestSnapshot(HashMap<Types.ConnectivityTaskType, ConnectivityTaskReport> reports, Types.ConnectivityType initialType, Types.ConnectivityType networkType, Types.ConnectivityTaskType taskType, boolean finished) {
      this.reports = reports;
      this.initialType = initialType;
      this.networkType = networkType;
      this.taskType = taskType;
      this.finished = finished;
   }
}
