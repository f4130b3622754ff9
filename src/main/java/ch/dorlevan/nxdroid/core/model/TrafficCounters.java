package ch.dorlevan.nxdroid.core.model;

/**
 * Plain mutable counters; equality and hash cover every field.
 */
public final class TrafficCounters {
	
	public long ftpBytes = 0;
	public long httpBytes = 0;
	public long pingCount = 0;
	public long browsingCount = 0;
	public long mocCount = 0;
	public long mtcCount = 0;
	public long httpStreamBytes = 0;
	public long videoBytes = 0;
	public long smsACount = 0;
	public long smsBCount = 0;
	public long udpBytes = 0;
	public long unknownBytes = 0;
	public long idleCount = 0;
	public long errorCount = 0;
	public long retryCount = 0;
	public long successCount = 0;
	public long timeoutCount = 0;
	public long totalBytes = 0;
	
	
	/**
	 * A field added to the class must be compared here and hashed below, or equal objects could
	 * hash differently.
	 */
	@Override
	public final boolean equals(Object o) {
		if (this == o) return true;
		// The getClass check and the final class keep equals symmetric.
		if (o == null || getClass() != o.getClass()) return false;
		
		TrafficCounters counters =(TrafficCounters)o;
		if (ftpBytes != counters.ftpBytes) return false;
		if (httpBytes != counters.httpBytes) return false;
		if (pingCount != counters.pingCount) return false;
		if (browsingCount!=counters.browsingCount) return false;
		if(mocCount != counters.mocCount) return false;
		if(mtcCount != counters.mtcCount) return false;
		if(httpStreamBytes != counters.httpStreamBytes) return false;
		if(videoBytes != counters.videoBytes) return false;
		if(smsACount != counters.smsACount) return false;
		if(smsBCount != counters.smsBCount) return false;
		if(udpBytes != counters.udpBytes) return false;
		if(unknownBytes != counters.unknownBytes) return false;
		if(idleCount !=counters.idleCount) return false;
		if(errorCount != counters.errorCount) return false;
		if(retryCount != counters.retryCount) return false;
		if(successCount != counters.successCount) return false;
		if(timeoutCount != counters.timeoutCount) return false;
		if(totalBytes != counters.totalBytes) return false;
		
		return true;
	}
	
	/**
	 * Each long is folded to an int by XOR of its high and low halves. Example: 0x1_0000_0001
	 * gives 0x1_0000_0000, which casts to 0, the same as a zero counter.
	 */
	@Override
	public final int hashCode() {
		int result;
		result = (int) (ftpBytes ^ (ftpBytes >>> 32));
		result = 31* result+ (int) (httpBytes ^ (httpBytes >>> 32));
		result = 31* result+ (int) (pingCount ^ (pingCount >>> 32));
		result = 31* result+ (int)(browsingCount ^ (browsingCount >>> 32));
		result = 31* result+ (int)(mocCount ^ (mocCount >>>32));
		result = 31* result+ (int)(mtcCount ^ (mtcCount >>> 32));
		result = 31* result+ (int)(httpStreamBytes ^ (httpStreamBytes >>> 32));
		result = 31* result+ (int)(videoBytes ^ (videoBytes >>> 32));
		result = 31* result+ (int)(smsACount ^ (smsACount >>> 32));
		result = 31* result+ (int)(smsBCount ^ (smsBCount >>>32));
		result = 31* result+ (int)(udpBytes ^ (udpBytes >>> 32));
		result = 31* result+ (int)(unknownBytes ^ (unknownBytes >>> 32));
		result = 31* result+ (int)(idleCount ^ (idleCount >>> 32));
		result = 31* result+ (int)(errorCount ^ (errorCount >>> 32));
		result = 31* result+ (int)(retryCount ^ (retryCount >>>32));
		result = 31* result+ (int)(successCount ^ (successCount >>> 32));
		result = 31* result+ (int)(timeoutCount ^ (timeoutCount >>>32));
		result = 31* result+ (int)(totalBytes ^ (totalBytes >>> 32));
		return result;
	}
}
