/*
 * Orders process records by CPU load for the resources list. Each side's average CPU usage, with
 * null read as 0, is scaled by its share of the period's total CPU time when that share is below
 * one. The two results are then compared in the direction fixed at construction.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.apps.header;

import ch.dorlevan.nxdroid.lib.ProcessInfo;

import java.util.Comparator;

final class CpuComparator implements Comparator {
	private Long totalCpuMillis;
	private boolean ascending;
	
	public CpuComparator(final Long totalCpuMillis, boolean ascending) {
		this.totalCpuMillis = totalCpuMillis;
		this.ascending = ascending;
	}
	
	public final int compare(final Object arg0, final Object arg1) {
		ProcessInfo ast0 = (ProcessInfo) arg0;
		ProcessInfo ast1 = (ProcessInfo) arg1;
		float cpuUsage0, cpuUsage1;
		
		if(ast0.getAverageCpuUsage() == null) {
			cpuUsage0 = 0;
		} else {
			cpuUsage0 = ast0.getAverageCpuUsage();
		}
		
		if(ast1.getAverageCpuUsage() == null) {
			cpuUsage1 = 0;
		} else {
			cpuUsage1 = ast1.getAverageCpuUsage();
		}
		
		// Scaling only happens with a positive total. Example: an average of 40 with 500 of 2000
		// total ms becomes 40 × 0.25 = 10, while a share of one or more leaves the average
		// unchanged. This is the same value the list row displays.
		if(this.totalCpuMillis != null && this.totalCpuMillis > 0) {
			float cpuPercent0 = ((float)ast0.getCpuUsageTimeMillis()) / this.totalCpuMillis;
			if(cpuPercent0 < 1) {
				cpuUsage0 *= cpuPercent0;
			}
			
			float cpuPercent1 = ((float)ast1.getCpuUsageTimeMillis()) / this.totalCpuMillis;
			if(cpuPercent1 < 1) {
				cpuUsage1 *= cpuPercent1;
			}
		}			
		
		if(cpuUsage0 > cpuUsage1) {
			return ascending ? 1 : -1;
		} else if(cpuUsage0 < cpuUsage1) {
			return ascending ? -1 : 1;
		} else {
			return 0;
		}
	}
}
