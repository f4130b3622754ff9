/*
 * Orders AppUsage entries by descending total bytes for the technology filter the fragment holds
 * at compare time, counting roaming and plain, foreground and background traffic. refreshAppUsage
 * uses it to put the largest consumer first.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.apps.datausage;

import java.util.Comparator;

final class AppUsageComparator implements Comparator {
	
	final AppDataUsageFragment fragment;
	
	AppUsageComparator(AppDataUsageFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final int compare(Object o1, Object o2) {
		AppDataUsageFragment.AppUsage first = (AppDataUsageFragment.AppUsage) o1;
	    AppDataUsageFragment.AppUsage second = (AppDataUsageFragment.AppUsage) o2;
	    	
	    Long fTotal = 0l;
	    Long sTotal = 0l;
	    
	    if (fragment.technologyFilter == AppDataUsageFragment.TechnologyFilter.CELLULAR_ONLY || fragment.technologyFilter == AppDataUsageFragment.TechnologyFilter.WIFI_CELLULAR ) {
	    	fTotal += first.cellularForeground + first.roamingCellularForeground + first.cellularBackground + first.roamingCellularBackground;
	    	sTotal += second.cellularForeground + second.roamingCellularForeground + second.cellularBackground + second.roamingCellularBackground;
	    }
	    
	    if (fragment.technologyFilter == AppDataUsageFragment.TechnologyFilter.WIFI_ONLY || fragment.technologyFilter == AppDataUsageFragment.TechnologyFilter.WIFI_CELLULAR ) {
	    	fTotal += first.wifiForeground + first.roamingWifiForeground + first.wifiBackground  + first.roamingWifiBackground;
	    	sTotal += second.wifiForeground + second.roamingWifiForeground + second.wifiBackground  + second.roamingWifiBackground;
	    }
	    
	    // Comparing second against first reverses the natural order, e.g. totals 10 and 50 put 50
	    // first.
	    return sTotal.compareTo(fTotal);
	}
}
