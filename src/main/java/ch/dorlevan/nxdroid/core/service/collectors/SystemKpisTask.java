/*
 * Samples system KPIs each time obtain() is called and writes them into the buffer store. CPU load
 * comes from the difference between two successive CpuMonitor readings, RAM usage from
 * MemInfoMonitor, and rx/tx byte counts from the core's traffic stats; a memory-pressure check
 * also runs. CPU readings carried between calls live in previousSnapshot and previousTotal, so the
 * first call only primes them and reports a null CPU load.
 */
package ch.dorlevan.nxdroid.core.service.collectors;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.SystemClock;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.util.monitors.CpuMonitor;
import ch.dorlevan.nxdroid.core.util.monitors.MemInfoMonitor;
import ch.dorlevan.nxdroid.core.util.monitors.MemoryPressureMonitor;
import ch.dorlevan.nxdroid.core.util.monitors.Monitor;

@SuppressLint("NewApi")
public final class SystemKpisTask {
    private CpuMonitor.CpuStats previousSnapshot = null;
    private long previousTotal;
		
    private MemInfoMonitor tracker = new MemInfoMonitor();
    private CpuMonitor statsReader = new CpuMonitor();
    private NxCore core;    
    
    private Long lastRefreshTime;
    public Monitor kpiCollector;    
    
    public SystemKpisTask() {
   	
    	core = NxCore.getInstance();

    	if(core != null){
			kpiCollector = new MemoryPressureMonitor(core);
    	}
		
		lastRefreshTime = SystemClock.elapsedRealtime();
	}
    
	public void obtain() {
		try {
			tracker.refresh();
			
			CpuMonitor.CpuStats cpuSnapshot = statsReader.readStats();
			Integer cpuLoad = null;
    		
    		// With no baseline yet, the reading is copied as the baseline and cpuLoad stays null.
    		if (previousSnapshot == null) {
    			previousSnapshot = new CpuMonitor.CpuStats(cpuSnapshot);
    			previousTotal = previousSnapshot.user + previousSnapshot.nice
					    		+ previousSnapshot.system + previousSnapshot.idle
					    		+ previousSnapshot.iowait + previousSnapshot.irq 
					    		+ previousSnapshot.softirq;
    		} else {
    			
    			long total = cpuSnapshot.user + cpuSnapshot.nice
			    		+ cpuSnapshot.system + cpuSnapshot.idle
			    		+ cpuSnapshot.iowait + cpuSnapshot.irq 
			    		+ cpuSnapshot.softirq;
			
				long delta = total - previousTotal;
				previousTotal = total;
				
				if (delta > 0) {
					// Load is the share of elapsed ticks spent in user+nice plus the share in
					// system, each found by its own integer division. Example: baseline user+nice
					// 1000, system 500, total 10000; now 1300, 600, 11000. The delta is 1000,
					// giving 300*100/1000=30 plus 100*100/1000=10, so the load is 40.
					cpuLoad = (int)((cpuSnapshot.user + cpuSnapshot.nice - (previousSnapshot.user + previousSnapshot.nice)) * 100 / delta
					+ (cpuSnapshot.system - previousSnapshot.system) * 100 / delta);
					if (cpuLoad > 100) {
						cpuLoad = 100;
					}
				} else {
					// A zero or negative total delta, meaning counters unchanged or reset, reports
					// 0.
					cpuLoad = 0;
				}
				previousSnapshot.copyFrom(cpuSnapshot);
    		}
    		
						
			Integer memUsage = null;
			if (tracker.memTotal > 0) {
				// Used memory excludes free and cached memory. Example: total 4000, free 1000,
				// cached 1000 gives 2000/4000 = 50 percent. The float cast keeps the ratio from
				// truncating to 0.
				long usedMem = tracker.memTotal - tracker.memFree - tracker.cached;
				memUsage = (int)(((float)usedMem / tracker.memTotal) * 100);
			}
												
			kpiCollector.check();
			
			/* Get network usage data */
			long rxBytes = 0;
			long txBytes = 0;
			long now = SystemClock.elapsedRealtime();			
			// Traffic stats refresh only when more than 3,600,000 ms have passed since the last
			// refresh. The constructor sets lastRefreshTime, so the first refresh comes an hour
			// after construction; until then the values already held are reported.
			if (lastRefreshTime == null || (now - lastRefreshTime) > 3600000) {				
				core.eventServices.trafficStats.refresh();
				lastRefreshTime = now;
			}
			// always take values and register them 
			rxBytes = core.eventServices.trafficStats.rxBytes;
			txBytes = core.eventServices.trafficStats.txBytes;

			/*If running on >=O, report CPU Load only if different from 0.*/
			Integer passCpuLoadValue= (android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.O
					&& cpuLoad!=null
					&& cpuLoad == 0
					)? null:cpuLoad;
			// On those API levels null is stored in place of 0; on older levels 0 is kept.
			core.bufferStore.setCpuLoad(passCpuLoadValue);
			core.bufferStore.setRamUsage(memUsage);
			core.bufferStore.setRxBytes(rxBytes);
			core.bufferStore.setTxBytes(txBytes);
		
		} catch (Exception ex) {
			// An exception skips the setters still to run, so buffer values are not written for a
			// failed sample.
			core.appContext.errorLogger.log(ex);
			core.appContext.errorLogger.log("EXCEPTION: ObtainSystemKpisTask.obtain()");
		}

	}
}
