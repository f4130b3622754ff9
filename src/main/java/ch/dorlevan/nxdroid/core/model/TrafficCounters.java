/*
 * Holds traffic counters in two groupings and compares instances by value. The first splits each
 * direction by bearer (Wi-Fi, 2G, 3G, 4G, unknown), and the second splits each direction by
 * foreground or background over Wi-Fi or cellular. equals and hashCode both walk all eighteen
 * fields in the same order, so a field added here must be added to both.
 */
package ch.dorlevan.nxdroid.core.model;

public final class TrafficCounters {
	
	public long wifiUp = 0;
	public long twoGUp = 0;
	public long threeGUp = 0;
	public long fourGUp = 0;
	public long unknownUp = 0;
	public long wifiDown = 0;
	public long twoGDown = 0;
	public long threeGDown = 0;
	public long fourGDown = 0;
	public long unknownDown = 0;
	public long bytesUpForegroundWifi = 0;
	public long bytesUpForegroundCellular = 0;
	public long bytesUpBackgroundWifi = 0;
	public long bytesUpBackgroundCellular = 0;
	public long bytesDownForegroundWifi = 0;
	public long bytesDownForegroundCellular = 0;
	public long bytesDownBackgroundWifi = 0;
	public long bytesDownBackgroundCellular = 0;
	
	
	/**
	 * Equal only when the other object has exactly this class and every counter matches; null or a
	 * different type gives false.
	 */
	@Override
	public final boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		TrafficCounters counters =(TrafficCounters)o;
		if (wifiUp != counters.wifiUp) return false;
		if (twoGUp != counters.twoGUp) return false;
		if (threeGUp != counters.threeGUp) return false;
		if (fourGUp!=counters.fourGUp) return false;
		if(unknownUp != counters.unknownUp) return false;
		if(wifiDown != counters.wifiDown) return false;
		if(twoGDown != counters.twoGDown) return false;
		if(threeGDown != counters.threeGDown) return false;
		if(fourGDown != counters.fourGDown) return false;
		if(unknownDown != counters.unknownDown) return false;
		if(bytesUpForegroundWifi != counters.bytesUpForegroundWifi) return false;
		if(bytesUpForegroundCellular != counters.bytesUpForegroundCellular) return false;
		if(bytesUpBackgroundWifi !=counters.bytesUpBackgroundWifi) return false;
		if(bytesUpBackgroundCellular != counters.bytesUpBackgroundCellular) return false;
		if(bytesDownForegroundWifi != counters.bytesDownForegroundWifi) return false;
		if(bytesDownForegroundCellular != counters.bytesDownForegroundCellular) return false;
		if(bytesDownBackgroundWifi != counters.bytesDownBackgroundWifi) return false;
		if(bytesDownBackgroundCellular != counters.bytesDownBackgroundCellular) return false;
		
		return true;
	}
	
	/**
	 * Each long is folded to an int by xoring its high half into its low half and keeping the low
	 * 32 bits, then combined as 31 * result + next. For example, wifiUp = 4294967296 (1L << 32)
	 * folds to 4294967297, whose low 32 bits give 1. Because the fields are public and mutable,
	 * the hash changes with any counter, so an instance must not be changed while it is a key in a
	 * hash-based collection.
	 */
	@Override
	public final int hashCode() {
		// Seeded from wifiUp rather than from a constant, so all-zero counters hash to 0.
		int result;
		result = (int) (wifiUp ^ (wifiUp >>> 32));
		result = 31* result+ (int) (twoGUp ^ (twoGUp >>> 32));
		result = 31* result+ (int) (threeGUp ^ (threeGUp >>> 32));
		result = 31* result+ (int)(fourGUp ^ (fourGUp >>> 32));
		result = 31* result+ (int)(unknownUp ^ (unknownUp >>>32));
		result = 31* result+ (int)(wifiDown ^ (wifiDown >>> 32));
		result = 31* result+ (int)(twoGDown ^ (twoGDown >>> 32));
		result = 31* result+ (int)(threeGDown ^ (threeGDown >>> 32));
		result = 31* result+ (int)(fourGDown ^ (fourGDown >>> 32));
		result = 31* result+ (int)(unknownDown ^ (unknownDown >>>32));
		result = 31* result+ (int)(bytesUpForegroundWifi ^ (bytesUpForegroundWifi >>> 32));
		result = 31* result+ (int)(bytesUpForegroundCellular ^ (bytesUpForegroundCellular >>> 32));
		result = 31* result+ (int)(bytesUpBackgroundWifi ^ (bytesUpBackgroundWifi >>> 32));
		result = 31* result+ (int)(bytesUpBackgroundCellular ^ (bytesUpBackgroundCellular >>> 32));
		result = 31* result+ (int)(bytesDownForegroundWifi ^ (bytesDownForegroundWifi >>>32));
		result = 31* result+ (int)(bytesDownForegroundCellular ^ (bytesDownForegroundCellular >>> 32));
		result = 31* result+ (int)(bytesDownBackgroundWifi ^ (bytesDownBackgroundWifi >>>32));
		result = 31* result+ (int)(bytesDownBackgroundCellular ^ (bytesDownBackgroundCellular >>> 32));
		return result;
	}
}
