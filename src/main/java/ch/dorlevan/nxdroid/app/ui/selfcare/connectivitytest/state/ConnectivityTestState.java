/*
 * Tracks a running connectivity test from listener events so the UI can poll its progress.
 * StateListener callbacks write the fields and snapshot() reads them, all under the lock of the
 * outer ConnectivityTestState instance, so a snapshot never sees half of one event applied.
 * onStart clears earlier results through reset(), task start and end set and clear the current
 * task, and each finished task adds its report.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.connectivitytest.state;

import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.events.listener.ConnectivityTestListener;
import ch.dorlevan.nxdroid.lib.reports.ConnectivityTaskReport;

import java.util.HashMap;

public final class ConnectivityTestState {
    boolean                                        finished = false;
    HashMap<Types.ConnectivityTaskType, ConnectivityTaskReport> reports  = new HashMap<>();
    Types.ConnectivityType     networkType;
    Types.ConnectivityType     initialType;
    Types.ConnectivityTaskType taskType;
    public StateListener       listener;

    /**
     * The map copy is shallow: later puts don't reach the snapshot, but the report objects are
     * shared with this state.
     */
    public final synchronized ConnectivityTestSnapshot snapshot() {
        HashMap reportsCopy = new HashMap<>(this.reports);
        ConnectivityTestSnapshot snapshot = new ConnectivityTestSnapshot(reportsCopy, this.initialType, this.networkType, this.taskType, this.finished);
        return snapshot;
    }

    /**
     * Unknown, not null, is the starting connectivity type; a null taskType means no task is
     * running.
     */
    public final synchronized void reset() {
        this.reports.clear();
        Types.ConnectivityType unknown = Types.ConnectivityType.Unknown;
        this.networkType = unknown;
        this.initialType = unknown;
        this.taskType = null;
        this.finished = false;
    }

    /**
     * As an inner class, each listener is bound to the ConnectivityTestState that created it and
     * writes into that instance.
     */
    public final class StateListener extends ConnectivityTestListener {
        private StateListener() {
        }

        /**
         * The byte argument is ignored; this constructor only gives a public way around the
         * private one.
         */
        public StateListener(byte marker) {
            this();
        }

        @Override
        public final void onStart(Types.ConnectivityType type) {
            synchronized(ConnectivityTestState.this) {
            ConnectivityTestState.this.reset();
            ConnectivityTestState state = ConnectivityTestState.this;
            ConnectivityTestState.this.networkType = type;
            state.initialType = type;
            }
        }

        @Override
        public final void onEnd() {
            synchronized(ConnectivityTestState.this) {
                ConnectivityTestState.this.finished = true;
            }
        }

        @Override
        public final void onTaskStart(Types.ConnectivityTaskType type) {
            synchronized(ConnectivityTestState.this) {
                ConnectivityTestState.this.taskType = type;
            }
        }

        @Override
        public final void onTaskEnd(ConnectivityTaskReport report) {
            // A second report for the same task type replaces the first.
            synchronized(ConnectivityTestState.this) {
                ConnectivityTestState.this.taskType = null;
                ConnectivityTestState.this.reports.put(report.getConnectivityTaskType(), report);
            }
        }

        @Override
        public final void onNetworkConditionStatusChanged(Types.ConnectivityType type) {
            // Only networkType follows changes; initialType keeps the type given at onStart.
            synchronized(ConnectivityTestState.this) {
                ConnectivityTestState.this.networkType = type;
            }
        }
    }
}
