/*
 * Groups counters gathered for one job run in the nested Metrics type.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.results.calls;

import ch.dorlevan.nxdroid.lib.Types;

/**
 * Container for results of one started job
 */
public final class SpeedtestResults{
	
	
	/**
	 * Plain public mutable fields: counters start at zero, while taskId -1 and a null taskType
	 * mean no task is set, and finished starts false.
	 */
	public static final class Metrics {
		public int latitudeE6 = 0;
		public int longitudeE6 = 0;
		public int httpUploadSum = 0;
		public int httpUploadCount = 0;
		public int httpDownloadSum = 0;
		public int httpDownloadCount = 0;
		public int httpTaskCount = 0;
		public int ftpUploadSum = 0;
		public int ftpUploadCount = 0;
		public int ftpDownloadSum = 0;
		public int ftpDownloadCount = 0;
		public int ftpTaskCount = 0;
		public int udpAverageSum = 0;
		public int udpAverageCount = 0;
		public int udpExecuted = 0;
		public int udpFailed = 0;
		public int pingAverageSum = 0;
		public int pingAverageCount = 0;
		public int pingExecuted = 0;
		public int pingFailed = 0;
		public int browsingDurationSum = 0;
		public int taskId = -1;
		public Types.TaskType taskType = null;
		public boolean finished = false;
		public int browsingDurationCount = 0;
		public int browsingTaskCount = 0;
		public int videoAverageSum = 0;
		public int videoSuccessCount = 0;
		public int videoTaskCount = 0;
		public int smsAverageSum = 0;
		public int smsSuccessCount = 0;
		public int smsTaskCount = 0;
		public int callsFailedAccess = 0;
		public int callsFailedRetain = 0;
		public int callsExecuted = 0;
		public int totalExecuted = 0;
		public int totalFailed = 0;
		/**
		 * The only long field and the only one without an initializer, so it starts at the default
		 * 0.
		 */
		public long totalBytes;
	}
}
