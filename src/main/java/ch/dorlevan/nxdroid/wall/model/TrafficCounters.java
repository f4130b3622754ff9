/*
 * Holds byte counters, each starting at 0, with only the total, in and out counts public.
 */
package ch.dorlevan.nxdroid.wall.model;

public final class TrafficCounters {
    public Long bytesTotal = 0L;
    private Long bytesSpare = 0L;
    public Long bytesIn = 0L;
    private Long bytesCache = 0L;
    public Long bytesOut = 0L;
}
