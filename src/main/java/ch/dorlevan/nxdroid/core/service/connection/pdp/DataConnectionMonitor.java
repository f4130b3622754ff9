package ch.dorlevan.nxdroid.core.service.connection.pdp;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.event.GeneralEvent;
import ch.dorlevan.nxdroid.core.event.PdpEvent;
import ch.dorlevan.nxdroid.core.event.PdpEventType;
import ch.dorlevan.nxdroid.core.service.connection.ConnectionSource;
import ch.dorlevan.nxdroid.core.util.StringTable;
import ch.dorlevan.nxdroid.core.util.ProviderMonitor.RetryCallback;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Either polls a content provider every second (when an authority is given) or listens to
 * telephony callbacks (when the authority is null).
 */
public final class DataConnectionMonitor extends ConnectionSource {

    RetryCallback callback;

    NxCore core = NxCore.getInstance();

    TelephonyManager telephonyManager;
    DataStateListener stateListener;

    LinkedList<PdpEvent> pendingConnections = new LinkedList<PdpEvent>();
    ScheduledThreadPoolExecutor executor;

    private StringTable stringHelper = new StringTable();

    public DataConnectionMonitor(final String providerAuthority, RetryCallback retryCallback) {
        callback = retryCallback;


        this.telephonyManager = (TelephonyManager) core.context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Reports are enabled only in listener mode. onDataConnectionStateChanged uses this flag
        // to decide whether to renew or drop the registration.
        this.stateListener = new DataStateListener(
                providerAuthority == null);
        if (providerAuthority != null) {

            // With one thread, polls run one after another. A slow poll delays the next one
            // instead of overlapping it.
            executor = new ScheduledThreadPoolExecutor(1,
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            return new Thread(r);
                        }
                    });

            // Runs immediately, then every 1000 ms, until stop() shuts the executor down.
            executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Each run pairs this begin with the end call at the bottom; exceptions from
                    // the query are caught so that end is still reached.
                    core.cacheManager.beginEvent("ConnectionStateMachine");
                    // While the store reports pdpstate as unavailable, no query is made and the
                    // retry callback runs instead.
                    if (core.monitorStore.isProviderAvailable("pdpstate")) {
                        Cursor pdpState = null;
                        try {
                            Uri contentUri = Uri
                                    .parse("content://"
                                            + providerAuthority
                                            + "/pdpstate");
                            pdpState = core.context
                                    .getContentResolver().query(
                                            contentUri, null,
                                            null, null, null);
                            // An empty cursor neither resets nor increments the pdpstate counter.
                            if (pdpState != null
                                    && pdpState.moveToFirst()) {
                                do {
                                    // Columns are read by position, so the provider must return
                                    // them in exactly this order, 0 to 12.
                                    Long timeStamp = pdpState.getLong(0);
                                    Integer state = pdpState.getInt(1);
                                    Integer phaseInteger = pdpState.getInt(2);
                                    String apnType = pdpState.getString(3);
                                    String apn = pdpState.getString(4);
                                    String cause = pdpState.getString(5);
                                    String cause2 = pdpState.getString(6);
                                    String ipAddress = pdpState.getString(7);
                                    String dns1 = pdpState.getString(8);
                                    String dns2 = pdpState.getString(9);
                                    String gateway = pdpState.getString(10);
                                    String proxy = pdpState
                                            .getString(11);
                                    // The port column is read only when the proxy is non-empty.
                                    // Otherwise port stays null.
                                    Integer port = null;
                                    if (proxy != null
                                            && proxy.length() > 0) {
                                        port = pdpState.getInt(12);
                                    }
                                    // Once shutdown() has begun, remaining rows are skipped, so
                                    // stop() halts reporting even partway through a cursor.
                                    if (!executor
                                            .isTerminating()) {
                                        stateListener.reportPdpState(
                                                timeStamp,
                                                state,
                                                apnType,
                                                apn,
                                                cause,
                                                cause2,
                                                ipAddress,
                                                dns1,
                                                dns2,
                                                gateway,
                                                proxy, port);
                                    }
                                } while (pdpState
                                        .moveToNext());
                                // A cursor that was read completely resets the counter; a null
                                // cursor increments it below.
                                core.monitorStore
                                        .resetFailureCount("pdpstate");
                            } else if (pdpState == null) {
                                core.appContext.logger
                                        .log("Error when retrieving data from pdp provider");
                                core.monitorStore
                                        .incrementFailureCount("pdpstate");
                            }
                        } catch (Exception retrieveException) {
                            core.appContext.logger
                                    .log(retrieveException);
                        } finally {
                            // Closed in finally, so the cursor is released whether reading
                            // succeeded or threw.
                            if (pdpState != null) {
                                pdpState.close();
                            }
                        }
                    } else {
                        callback.onRetry();
                    }
                    core.cacheManager.endEvent("ConnectionStateMachine");
                }
            },
            0, 1000, TimeUnit.MILLISECONDS );
        }
        else {
            // The mask is the resolved value OR'd with 0x40, so bit 0x40 is always set.
            telephonyManager.listen(this.stateListener,
                    Integer.valueOf(StringTable.lookup("0x40")).intValue() | 0x40);
        }
    }

    @Override
    public synchronized LinkedList<PdpEvent> getConnections() {
        LinkedList<PdpEvent> events = null;
        if (pendingConnections.size() > 0) {
            events = pendingConnections;
            pendingConnections = new LinkedList<PdpEvent>();
        }

        return events;
    }

    @Override
    public synchronized LinkedList<GeneralEvent> getStatusUpdates() { return null; }

    @Override
    public void stop() {
        // Stops whichever mode the constructor started. shutdown() lets a poll that is already
        // running finish.
        if ( executor != null )
            executor.shutdown();
        else
            telephonyManager.listen(this.stateListener, 0);
    }

    /**
     * Turns raw state values into PdpEvents, keeping the previous state, phase and reason between
     * calls.
     */
    public final class DataStateListener extends PhoneStateListener {

        private String lastReason = null;
        private PdpEventType lastPhase = null;
        private int state;
        private final boolean reportsEnabled;
        /**
         * Compared with msg.what in the handler below.
         */
        int messageCode = Integer.valueOf(StringTable.lookup("0x40"));

        Class<?> telephonyClass;
        Method getDataStateMethod;
        Method getNetworkTypeMethod;
        Method getPhoneTypeMethod;
        Method getSimStateMethod;
        Method getNetworkOperatorMethod;
        Method iccOpenLogicalChannelMethod;
        Method getNetworkOperatorNameMethod;

        public DataStateListener(boolean reportsEnabled) {
            this.reportsEnabled = reportsEnabled;

            // Setup reflection
            try {
                // Lookup failures are ignored, so any of these Method fields may remain null.
                telephonyClass = Class.forName(StringTable.lookup("android.telephony.TelephonyManager"));
                getDataStateMethod = telephonyClass.getDeclaredMethod(StringTable.lookup("getDataState"));
                getNetworkTypeMethod = telephonyClass.getDeclaredMethod(StringTable.lookup("getNetworkType"));
                getPhoneTypeMethod = telephonyClass.getDeclaredMethod(StringTable.lookup("getPhoneType"));
                getSimStateMethod = telephonyClass.getDeclaredMethod(StringTable.lookup("getSimState"));
                getNetworkOperatorMethod = telephonyClass.getDeclaredMethod(StringTable.lookup("getNetworkOperator"));
                iccOpenLogicalChannelMethod = telephonyClass.getDeclaredMethod(StringTable.lookup("iccOpenLogicalChannel"));
                getNetworkOperatorNameMethod = telephonyClass.getDeclaredMethod(StringTable.lookup("getNetworkOperatorName"));
            } catch (Exception ignore) {}

            try {
                // Installs the handler below in place of the listener's private one. If this
                // fails, the default dispatch remains.
                Field field = PhoneStateListener.class.getDeclaredField(StringTable.lookup("mLte"));
                field.setAccessible(true);
                field.set(this, handler);
            } catch (Exception ignore) {}
        }

        public final void reportPdpState(long timeStamp, Integer state,
                                         String apnType, String apn, final String cause,
                                         String causeDetails, String ipAddress, String dns1,
                                         String dns2, String gateway, String proxy,
                                         Integer port) {
            try {
                // Only "default" rows are processed. A null apnType throws, and the outer catch
                // drops the call.
                if (!apnType.equals("default")) {
                    return;
                }
                // Without a non-empty cause nothing changes, not even the stored state.
                if (cause != null && cause.length() > 0) {
                    PdpEventType phase = null;
                    // The phase depends on the new state and the previous one: 2→0 gives Drop, 1→0
                    // gives Fail, any known state →1 gives Connecting, and 2→2 gives no phase.
                    switch (state) {
                        case 0:
                            switch (this.state) {
                                case 2:
                                case 3:
                                    phase = PdpEventType.Drop;
                                    break;
                                case 1:
                                    phase = PdpEventType.Fail;
                                    break;
                            }
                            break;
                        case 1:
                            switch (this.state) {
                                case 3:
                                case 2:
                                case 1:
                                case 0:
                                    phase = PdpEventType.Connecting;
                                    break;
                            }
                            break;
                        case 2:
                            switch (this.state) {
                                case 1:
                                case 0:
                                case 3:
                                    phase = PdpEventType.Connected;
                                    break;
                            }
                            break;
                        case 3:
                            switch (this.state) {
                                case 0:
                                case 2:
                                    phase = PdpEventType.Drop;
                                    break;
                                case 1:
                                    phase = PdpEventType.Fail;
                                    break;
                            }
                            break;
                        default:
                            // For an unknown state the previous state is kept, and causeDetails is
                            // saved as the reason for the next reported event.
                            state = this.state;
                            lastReason = causeDetails;
                            phase = null;
                            break;
                    }
                    if (phase != null) {
                        // A phase equal to the last one is not reported again, although lastPhase
                        // and the state are still updated.
                        if (lastPhase != null && lastPhase == phase) {
                            // ignore repeated events
                        } else {
                            PdpEvent.ConnectionState newConnectionState;
                            // This maps the state before the update, so a 1→2 change reports phase
                            // Connected with connection state Connecting.
                            switch (this.state) {
                                case 0:
                                    newConnectionState = PdpEvent.ConnectionState.Disconnected;
                                    break;
                                case 1:
                                    newConnectionState = PdpEvent.ConnectionState.Connecting;
                                    break;
                                case 2:
                                    newConnectionState = PdpEvent.ConnectionState.Connected;
                                    break;
                                case 3:
                                    newConnectionState = PdpEvent.ConnectionState.Suspended;
                                    break;
                                default:
                                    newConnectionState = null;
                                    break;
                            }
                            // This detail event is stamped with elapsed realtime, while the outer
                            // event uses the supplied timestamp.
                            PdpEvent pdpInfo = new PdpEvent(SystemClock.elapsedRealtime(), null, null, null);
                            pdpInfo.apn = apn;
                            pdpInfo.cause = cause;
                            // A saved reason "A" combined with details "x" gives "A - x". Either
                            // one alone is used as it stands.
                            if (lastReason != null
                                    && lastReason.length() > 0) {
                                pdpInfo.failCause = lastReason;
                            }
                            if (causeDetails != null
                                    && causeDetails.length() > 0) {
                                if (pdpInfo.failCause == null) {
                                    pdpInfo.failCause = causeDetails;
                                } else {
                                    pdpInfo.failCause = pdpInfo.failCause
                                            + " - "
                                            + causeDetails;
                                }
                            }
                            pdpInfo.ipAddress = ipAddress;
                            pdpInfo.dns1 = dns1;
                            pdpInfo.dns2 = dns2;
                            pdpInfo.gateway = gateway;
                            pdpInfo.proxy = proxy;
                            // A null port becomes the string "null", not a null value.
                            pdpInfo.port = String.valueOf(port);
                            PdpEvent newConnection = new PdpEvent(
                                    timeStamp, phase, newConnectionState,
                                    pdpInfo);
                            pendingConnections.add(newConnection);
                            core.appContext.logger.log(newConnection
                                       .toLogLine());
                            // A saved reason is attached to one reported event only.
                            lastReason = null;
                        }
                        lastPhase = phase;
                    }
                    // The stored state drives the transition on the next call.
                    this.state = state;
                }
            } catch (Exception ignore) {
            }
        }

        @Override
        public final void onDataConnectionStateChanged(int state, int networkType) {
            // Records the state, then renews the registration if reports are enabled and removes
            // it otherwise.
            this.state = state;
            if (this.reportsEnabled) {
                telephonyManager.listen(DataConnectionMonitor.this.stateListener,
                        Integer.valueOf(StringTable.lookup("0x40")));
            } else {
                telephonyManager.listen(DataConnectionMonitor.this.stateListener, 0);
            }
        }

        private Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                // These messages carry the state in arg1 and the network type in arg2.
                if (msg.what == PhoneStateListener.LISTEN_DATA_CONNECTION_STATE) {
                    onDataConnectionStateChanged(msg.arg1, msg.arg2);
                } else if (msg.what == messageCode) {
                    // Messages with a null obj are ignored.
                    if (msg.obj != null) {
                        try {
                            // Uses the same elapsed-realtime clock as the PdpEvent detail
                            // timestamps.
                            long timeStamp = SystemClock.elapsedRealtime();
                            Integer dataState = (Integer) getDataStateMethod.invoke(msg.obj);
                            getNetworkTypeMethod.invoke(msg.obj);
                            String phoneType = (String)getPhoneTypeMethod.invoke(msg.obj);
                            String simState = (String)getSimStateMethod.invoke(msg.obj);
                            String networkOperator = (String)getNetworkOperatorMethod.invoke(msg.obj);
                            String operatorName = (String)getNetworkOperatorNameMethod.invoke(msg.obj);

                            iccOpenLogicalChannelMethod.invoke(msg.obj);

                            reportPdpState(timeStamp, dataState, phoneType, simState, networkOperator, operatorName, null,
                                    null, null, null, null, null);
                        } catch (InvocationTargetException e) {
                            // Reflection failures are printed and the message is dropped without a
                            // report.
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        };
    }
}
