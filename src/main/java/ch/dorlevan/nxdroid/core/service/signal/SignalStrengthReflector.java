/*
 * Reports which signal-strength getters the platform's SignalStrength class exposes, and reads its
 * getters and fields by reflection. The constructor probes each looked-up method name through
 * hasMethod and stores the answers in four final flags, probing LTE only on certain device models
 * and SDK levels. invokeIntGetter and readIntField return the integer read or null, logging
 * failures through the shared core's error logger. Two static helpers sort a network-type value
 * into classes 0 to 4 and map a signal level to dBm.
 */
package ch.dorlevan.nxdroid.core.service.signal;

import android.os.Build;
import android.telephony.SignalStrength;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.util.StringTable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class SignalStrengthReflector {

    private NxCore core = NxCore.getInstance();

    static {
        new StringTable();
        // The names are looked up once per class load and are the ones the constructor probes.
        gsmMethodName = StringTable.lookup("");
        cdmaMethodName = StringTable.lookup("");
        lteMethodName = StringTable.lookup("");
        dataMethodName = StringTable.lookup("");
    }

    public static final String gsmMethodName;
    public static final String cdmaMethodName;
    public static final String lteMethodName;
    public static final String dataMethodName;

    /**
     * Fixed at construction: each is true only when SignalStrength has a public method of the
     * matching name, and LTE is also false on any model and SDK pair not matched below.
     */
    public final boolean supportsGsmSignal;
    public final boolean supportsCdmaSignal;
    public final boolean supportsLteSignal;
    public final boolean supportsDataSignal;

    public SignalStrengthReflector() {
        supportsGsmSignal = hasMethod(SignalStrength.class, gsmMethodName);
        supportsCdmaSignal = hasMethod(SignalStrength.class, cdmaMethodName);

        // LTE signal support is only probed on selected device models and SDK levels
        String model = android.os.Build.MODEL;
        // Every probing branch makes the same hasMethod call; a device that matches none of them
        // gets false without any reflection.
        if (model.equals("") && android.os.Build.VERSION.SDK_INT >= 14) {
            supportsLteSignal = hasMethod(SignalStrength.class, lteMethodName);
        } else if (model.equals("") && (android.os.Build.VERSION.SDK_INT == 14 || android.os.Build.VERSION.SDK_INT == 15)) {
            supportsLteSignal = hasMethod(SignalStrength.class, lteMethodName);
        } else if (model.equals("")) {
            supportsLteSignal = hasMethod(SignalStrength.class, lteMethodName);
        } else if (model.equals("")) {
            supportsLteSignal = hasMethod(SignalStrength.class, lteMethodName);
        } else if (model.equals("") || model.equals("")) {
            supportsLteSignal = hasMethod(SignalStrength.class, lteMethodName);
        } else if ((model.equals("")) && Build.VERSION.SDK_INT == 14) {
            supportsLteSignal = hasMethod(SignalStrength.class,
                    lteMethodName);
        } else {
            supportsLteSignal = false;
        }

        supportsDataSignal = hasMethod(SignalStrength.class,
                dataMethodName);
    }

    // checks whether the value lies in the range belonging to the given class (0 to 4)
    public static boolean matchesNetworkType(int networkType, int networkTypeClass) {
        // Example: type 10 matches class 3 (band 8 to 11) but not class 4; any type of 2 or below,
        // negatives included, matches class 0.
        return (networkType >= 12 && networkTypeClass == 4) ||
                (networkType >= 8 && networkType < 12 && networkTypeClass == 3) ||
                (networkType >= 5 && networkType < 8 && networkTypeClass == 2) ||
                (networkType >= 3 && networkType < 5 && networkTypeClass == 1) ||
                (networkType <= 2 && networkTypeClass == 0);
    }

    /**
     * Scans public methods, inherited ones included, and matches by name alone, so any overload
     * counts.
     */
    private static boolean hasMethod(Class<?> c, String methodName) {
        boolean found = false;
        Method[] methods = c.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(methodName)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Looks up and invokes a public no-argument getter; a missing method or failed call is logged,
     * a null or non-Integer result is not, and all three return null, so callers must check before
     * unboxing.
     */
    public final Integer invokeIntGetter(SignalStrength signalStrength, String methodName) {
        try {
            Method m = SignalStrength.class.getMethod(methodName,
                    new Class[]{});

            try {
                Object result = m.invoke(signalStrength, new Object[]{});
                if (result instanceof Integer) {
                    return (Integer) result;
                }
            } catch (Exception e) {
                core.appContext.errorLogger.log(e);
                // couldnt access the method
            }
        } catch (NoSuchMethodException e1) {
            // the method does not exist
            core.appContext.errorLogger.log(e1);
        }

        return null;
    }

    public final Integer readIntField(SignalStrength signalStrength, String fieldName) {
        try {
            // getDeclaredField sees fields declared on SignalStrength itself, not inherited ones;
            // setAccessible allows reading private ones, and any failure is logged and yields
            // null.
            Field f = SignalStrength.class.getDeclaredField(fieldName);
            f.setAccessible(true);
            try {
                Object result = f.getInt(signalStrength);
                if (result instanceof Integer) {
                    return (Integer) result;
                }
            } catch (Exception e) {
                // couldnt access the field
                core.appContext.errorLogger.log(e);
            }
        } catch (NoSuchFieldException e) {
            // the field does not exist
            core.appContext.errorLogger.log(e);
        }
        return null;
    }

    /**
     * Levels 0 to 4 rise toward zero dBm, e.g. level 3 gives -90; any other level, negatives
     * included, gives -112, weaker than level 0.
     */
    public static int levelToDbm(int signalLevel) {
        switch (signalLevel) {
            case 1:
                return -104;
            case 2:
                return -96;
            case 3:
                return -90;
            case 4:
                return -80;
            case 0:
                return -110;
            default:
                return -112;
        }
    }
}
