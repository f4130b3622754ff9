package ch.dorlevan.nxdroid.core.service.collectors;

/**
 * Runtime figures of the device (uptime, memory) that the core service reads.
 */
public interface RuntimeService {
	long getUptimeMillis();

	long getAvailableMemory();
}
