/*
 * Builds all of the app's log sinks once and routes the named sink fields to file, logcat, toast
 * or no-op loggers, based on the stored debug settings. Callers write through the public sink
 * fields, so changing the routing only reassigns those fields. The file loggers are created once,
 * in the app's private "logs" folder.
 */
package ch.dorlevan.nxdroid.core;

import android.content.Context;

import ch.dorlevan.log.Logger;
import ch.dorlevan.log.impl.LogcatLogger;
import ch.dorlevan.log.impl.NullLogger;
import ch.dorlevan.log.impl.ToastLogger;
import ch.dorlevan.nxdroid.core.logging2.LogcatWriter;
import ch.dorlevan.nxdroid.core.logging2.RotatingFileLog;

import java.io.File;
import java.util.HashMap;

public final class LoggerRegistry {

	private LogcatLogger logcatLogger;
	private NullLogger nullLogger;
	private ToastLogger toastLogger;
	private LogcatLogger qcDiagLayer3Logger;
	public HashMap<String, Logger> loggersByName = new HashMap<String, Logger>();
	public HashMap<String, Logger> activeLoggers = new HashMap<String, Logger>();

	public RotatingFileLog mainLogger;
	private RotatingFileLog fileLogger;
	public RotatingFileLog locationLogger;
	public RotatingFileLog pcapLogger;
	public RotatingFileLog qcDiagLogger;
	public RotatingFileLog qcDiagDecoderLogger;
	public RotatingFileLog radioLogger;
	public RotatingFileLog cdmaLogger;

	public Logger activitySink;
	public Logger appSink;
	/**
	 * The main log and the error log of the app; both follow appSink's routing.
	 */
	public Logger logger;
	public Logger errorLogger;
	/**
	 * Debug lines, routed like logger; status lines shown to the tester, routed like toastSink;
	 * and the file the radio log is saved to.
	 */
	public Logger debugLog;
	public Logger statusLog;
	public Logger radioLogOutput;
	public Logger callSink;
	public Logger toastSink;
	public Logger networkSink;
	public Logger serviceSink;
	public Logger gpsSink;
	public Logger pcapSink;
	public Logger qcDiagSink;
	public Logger qcDiagDecoderSink;
	public Logger radioSink;
	public Logger qcDiagLayer3Sink;
	public Logger cdmaSink;

	public LoggerRegistry(final Context context, AppFlavor flavor) {
		// The tag is "NxDroid" for the passive flavor and "NxDroidPlus" for both Plus flavors. The
		// tag also prefixes the location log tag, e.g. "NxDroidPlusLocation".
		String LOG_TAG = Constants.appName;
		if (flavor == AppFlavor.NxDroidPlus || flavor == AppFlavor.NxDroidPlusDebug) {
			LOG_TAG = "NxDroidPlus";
		}
		final File folder = context.getDir("logs", Context.MODE_PRIVATE);
		logcatLogger = new LogcatLogger(LOG_TAG);
		nullLogger = new NullLogger();
		toastLogger = new ToastLogger();
		qcDiagLayer3Logger = new LogcatLogger("QcDiagLayer3");
		// mainLogger and fileLogger write the same NxDroid.log file with the same 5*1024*1024 =
		// 5,242,880 size argument. The only difference is the tag: LOG_TAG here, null for
		// fileLogger.
		mainLogger = new RotatingFileLog(folder, Constants.appName + ".log",
				5 * 1024 * 1024, LOG_TAG);
		fileLogger = new RotatingFileLog(folder, Constants.appName + ".log",
				5 * 1024 * 1024, null);
		// 1000*1024 = 1,024,000, smaller than the 5,242,880 used by the other files.
		locationLogger = new RotatingFileLog(folder, "location.log.csv", 1000
				* 1024, LOG_TAG + "Location");
		pcapLogger = new RotatingFileLog(folder, "Pcap.log", 5 * 1024 * 1024,
				"Pcap");
		qcDiagLogger = new RotatingFileLog(folder, "QcDiag.log",
				5 * 1024 * 1024, "QcDiag");
		qcDiagDecoderLogger = new RotatingFileLog(folder, "QcDiagDecoder.log",
				5 * 1024 * 1024, "QcDiagDecoder");
		radioLogger = new RotatingFileLog(folder, "radio.log",
				5 * 1024 * 1024, null);
		cdmaLogger = new RotatingFileLog(folder, "cdma.log",
				5 * 1024 * 1024, null);
		// radioLogOutput points at radioLogger in every mode, unlike radioSink, which the memory
		// mode silences.
		radioLogOutput = radioLogger;

		// Level 0 is checked first, so it wins over the debug-logs flag. For example, level 2 with
		// the flag on gets file logging, and level 2 with the flag off gets memory logging.
		if (SettingsStore.getDebugLogLevel() == 0) {
			activitySink = nullLogger;
			appSink = mainLogger;
			logger = mainLogger;
			errorLogger = mainLogger;
			debugLog = mainLogger;
			statusLog = toastLogger;
			callSink = mainLogger;
			toastSink = toastLogger;
			networkSink = mainLogger;
			serviceSink = mainLogger;
			gpsSink = locationLogger;
			pcapSink = pcapLogger;
			qcDiagSink = qcDiagLogger;
			qcDiagDecoderSink = qcDiagDecoderLogger;
			radioSink = radioLogger;
			qcDiagLayer3Sink = qcDiagLayer3Logger;
			cdmaSink = cdmaLogger;

			// Only this mode keeps GPS lines in location.log.csv and starts a LogcatWriter on
			// crash.log.
			activeLoggers = (HashMap<String, Logger>) loggersByName.clone();
			new LogcatWriter(folder, "crash.log").startReader();
		} else if (SettingsStore.getDebugLogLevel() == 1 || SettingsStore.getDebugLogs()) {
			applyFileLogging();
		} else {
			applyMemoryLogging();
		}
	}

	/**
	 * Routes app, error, debug, call, network and service lines to the untagged NxDroid.log and
	 * drops GPS and activity lines. The pcap, diag, radio and cdma files stay on. Every name known
	 * in loggersByName is mapped to the no-op logger in activeLoggers.
	 */
	private void applyFileLogging() {
		activitySink = nullLogger;
		appSink = fileLogger;
		logger = fileLogger;
		errorLogger = fileLogger;
		debugLog = fileLogger;
		statusLog = toastLogger;
		callSink = fileLogger;
		toastSink = toastLogger;
		networkSink = fileLogger;
		serviceSink = fileLogger;
		gpsSink = nullLogger;
		pcapSink = pcapLogger;
		qcDiagSink = qcDiagLogger;
		qcDiagDecoderSink = qcDiagDecoderLogger;
		radioSink = radioLogger;
		qcDiagLayer3Sink = qcDiagLayer3Logger;
		cdmaSink = cdmaLogger;

		for (final String key : loggersByName.keySet())
			activeLoggers.put(key, nullLogger);
	}

	/**
	 * Silences all file output. Only network and service lines reach logcat, and status and toast
	 * lines still go to the toast logger.
	 */
	private void applyMemoryLogging() {
		activitySink = nullLogger;
		appSink = nullLogger;
		logger = nullLogger;
		errorLogger = nullLogger;
		debugLog = nullLogger;
		statusLog = toastLogger;
		callSink = nullLogger;
		toastSink = toastLogger;
		networkSink = logcatLogger;
		serviceSink = logcatLogger;
		gpsSink = nullLogger;
		pcapSink = nullLogger;
		qcDiagSink = nullLogger;
		qcDiagDecoderSink = nullLogger;
		radioSink = nullLogger;
		qcDiagLayer3Sink = nullLogger;
		cdmaSink = nullLogger;

		for (final String key : loggersByName.keySet())
			activeLoggers.put(key, nullLogger);
	}

	/**
	 * Switches only between the file and memory modes; the constructor's level-0 routing is not
	 * restored here. The Boolean is unboxed, so a null argument throws NullPointerException.
	 */
	public final void setFileLoggingEnabled(Boolean enabled) {
		if (enabled)
			applyFileLogging();
		else
			applyMemoryLogging();
	}
}
