/*
 * Orders process records by average memory usage, reading null as 0, in the ascending or
 * descending order fixed at construction.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.apps.header;

import ch.dorlevan.nxdroid.lib.ProcessInfo;

import java.util.Comparator;

final class MemoryComparator implements Comparator {
	boolean ascending;
	
	public MemoryComparator(final boolean ascending) {
		this.ascending = ascending;
	}
	
	public final int compare(final Object arg0, final Object arg1) {
		ProcessInfo mem0 = (ProcessInfo) arg0;
		ProcessInfo mem1 = (ProcessInfo) arg1;
		long storage0 = 0;
		long storage1 = 0;
		
		if(mem0.getAverageMemoryUsage() != null) {
			storage0 = mem0.getAverageMemoryUsage();
		}
		
		if(mem1.getAverageMemoryUsage() != null) {
			storage1 = mem1.getAverageMemoryUsage();
		}
		
		// Descending mode puts the largest usage first by inverting the sign of each result; ties
		// return 0.
		if(storage0 > storage1) {
			return ascending ? 1 : -1;
		} else if(storage0 < storage1) {
			return ascending ? -1 : 1;
		} else {
			return 0;
		}
	}
}
