package ch.dorlevan.nxdroid.core.service.callstate;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.service.tasks.calls.CallStateMachine;
import ch.dorlevan.nxdroid.core.util.StringTable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Registers a signal listener with the telephony service when constructed and removes it in
 * update(); signal objects it receives are added to the inherited eventBuffer.
 */
public final class CellSignalMonitor extends CallStateMachine {

    NxCore core = NxCore.getInstance();
    private StringTable stringHelper = new StringTable();

    private TelephonyManager telephonyManager;
    private LteSignalListener signalListener;

    public CellSignalMonitor() {
        this.telephonyManager = (TelephonyManager) core.context
                .getSystemService(Context.TELEPHONY_SERVICE);
        this.signalListener = new LteSignalListener();
        // The listen mask is the StringTable.resolve result parsed as an integer. The registration
        // lasts until update() is called.
        this.telephonyManager.listen(this.signalListener,
                Integer.valueOf(StringTable.lookup("0x20")));
    }
	
    @Override
    public void update() {
        // A mask of 0 removes every registration for this listener, so no more signal callbacks
        // arrive after this call.
        telephonyManager.listen(this.signalListener, 0);
    }

    /**
     * Receives signal objects through its own Handler, which reflection places into a private
     * field of PhoneStateListener.
     */
    public final class LteSignalListener extends PhoneStateListener {
        private Class<?> dataClass;
        private Method getEcioMethod;
        private Method getLevelMethod;
        private Method getDbmMethod;
        private Method getAsuLevelMethod;
        private Method getTimingAdvanceMethod;

        int messageCode = Integer.valueOf(StringTable.lookup("0x20"));
        

        private Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                // Only messages whose what equals the resolved code are forwarded. All others are
                // dropped.
                if (msg.what == messageCode) {
                    reportSignal(msg.obj);
                }
            }
        };

        public LteSignalListener() {
            super();

            try {
                dataClass = Class.forName(StringTable.lookup("android.telephony.CellSignalStrengthLte"));
                getAsuLevelMethod = dataClass
                        .getDeclaredMethod(StringTable.lookup("getAsuLevel"));
                getDbmMethod = dataClass
                        .getDeclaredMethod(StringTable.lookup("getDbm"));
                getLevelMethod = dataClass
                        .getDeclaredMethod(StringTable.lookup("getLevel"));
                getEcioMethod = dataClass
                        .getDeclaredMethod(StringTable.lookup("getEcio"));
                getTimingAdvanceMethod = dataClass
                        .getDeclaredMethod(StringTable.lookup("getTimingAdvance"));
            } catch (Exception e) {
                core.appContext.logger.log(e);
                // If any method lookup fails, the constructor stops here, so the handler below is
                // never installed.
                return;
            }

            try {
                Field field = PhoneStateListener.class.getDeclaredField(StringTable.lookup("mLte"));
                field.setAccessible(true);
                // Replaces the listener's internal handler. Failures are ignored, which leaves the
                // default dispatch in place.
                field.set(this, handler);
            } catch (Exception ignore) {}

        }

        /**
         * Synchronized on this listener, so calls made through it add to eventBuffer one at a
         * time.
         */
        synchronized public final void reportSignal(Object obj) {
            try {
                eventBuffer.updateFromSignal(obj);
            } catch (Exception e) {
                core.appContext.logger.log(e);
            }
        }
    }
}
