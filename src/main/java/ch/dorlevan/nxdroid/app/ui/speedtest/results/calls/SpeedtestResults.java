package ch.dorlevan.nxdroid.app.ui.speedtest.results.calls;

import ch.dorlevan.nxdroid.lib.Types;

/**
 * Container for results of one started job
 */
public final class SpeedtestResults{
	
	
	/**
	 * All int counters start at 0, taskId at -1, taskType at null and finished at false.
	 * totalBytes has no initializer, so as a long field it starts at 0.
	 */
	public static final class Metrics {
		public int metricB = 0;
		public int metricA = 0;
		public int metricG = 0;
		public int metricF = 0;
		public int metricE = 0;
		public int metricD = 0;
		public int metricC = 0;
		public int metricL = 0;
		public int metricK = 0;
		public int metricJ = 0;
		public int metricI = 0;
		public int metricH = 0;
		public int metricP = 0;
		public int metricO = 0;
		public int metricN = 0;
		public int metricM = 0;
		public int metricS = 0;
		public int metricR = 0;
		public int metricQ = 0;
		public int metricUpperH = 0;
		public int metricUpperG = 0;
		public int taskId = -1;
		public Types.TaskType taskType = null;
		public boolean finished = false;
		public int metricUpperF = 0;
		public int metricUpperE = 0;
		public int metricUpperD = 0;
		public int metricV = 0;
		public int metricU = 0;
		public int metricT = 0;
		public int metricY = 0;
		public int metricX = 0;
		public int metricW = 0;
		public int metricUpperC = 0;
		public int metricUpperB = 0;
		public int metricUpperA = 0;
		public int metricZ = 0;
		public long totalBytes;
	}
}
