package ch.dorlevan.nxdroid.core.service.callstate;

import ch.dorlevan.nxdroid.core.util.StringTable;

import java.lang.reflect.Method;

/**
 * One sample plus its reflected getters. The Method fields are package-private so that
 * CallStateMachine can invoke them directly.
 */
public final class SignalSampler {
	/**
	 * Initialize defaults.
	 */
	public SignalSampler() {
		asuLevel = 0;
		dbm = 0;
		level = 0;
		// -1 is treated by the machine as no usable ecio.
		ecio = -1;
		timingAdvance = -1;
		
		// On failure, the remaining Method fields stay null. Invoking them in updateFromSignal
		// then throws, and the sample keeps its earlier values.
		try
		{			
			// Resolve the signal strength getters by reflection
			signalClass = Class.forName(StringTable.lookup("android.telephony.CellSignalStrengthLte"));
			asuLevelMethod = signalClass.getDeclaredMethod(StringTable.lookup("getAsuLevel"));
			dbmMethod = signalClass.getDeclaredMethod(StringTable.lookup("getDbm"));
			levelMethod = signalClass.getDeclaredMethod(StringTable.lookup("getLevel"));
			ecioMethod = signalClass.getDeclaredMethod(StringTable.lookup("getEcio"));
			timingAdvanceMethod = signalClass.getDeclaredMethod(StringTable.lookup("getTimingAdvance"));
		}
		catch (Exception ex)
		{
			// Ignore any failures
		}
	}
	
	public int asuLevel;
	public int dbm;
	public int level;
	public int ecio;
	public int timingAdvance;
	private StringTable decoder = new StringTable();
	private Class<?> signalClass;
	Method asuLevelMethod;
	Method dbmMethod;
	Method levelMethod;
	Method ecioMethod;
	Method timingAdvanceMethod;
}
