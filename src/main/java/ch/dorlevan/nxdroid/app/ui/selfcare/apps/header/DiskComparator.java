/*
 * Orders process records by used disk storage, reading a null size as 0, in the ascending or
 * descending order fixed at construction.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.apps.header;

import ch.dorlevan.nxdroid.lib.ProcessInfo;

import java.util.Comparator;

final class DiskComparator implements Comparator {
	final boolean ascending;

	public DiskComparator(final boolean ascending) {
		this.ascending = ascending;
	}

	@Override
	public final int compare(final Object arg0, final Object arg1) {
		ProcessInfo mem0 = (ProcessInfo) arg0;
		ProcessInfo mem1 = (ProcessInfo) arg1;
		long storage0 = 0;
		long storage1 = 0;
		
		if(mem0.getUsedDiskStorage() != null) {
			storage0 = mem0.getUsedDiskStorage();
		}
		
		if(mem1.getUsedDiskStorage() != null) {
			storage1 = mem1.getUsedDiskStorage();
		}
		
		// Equal sizes return 0, so the stable Collections.sort keeps their prior relative order.
		if(storage0 > storage1) {
			return ascending ? 1 : -1;
		} else if(storage0 < storage1) {
			return ascending ? -1 : 1;
		} else {
			return 0;
		}
	}
}
