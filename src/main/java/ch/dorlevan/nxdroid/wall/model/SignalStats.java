package ch.dorlevan.nxdroid.wall.model;

/**
 * Seconds the device spent on each radio generation over a period, summed from the device stats:
 * RxLev samples are 2G time, RSCP samples 3G time and RSRP samples 4G time.
 */
public final class SignalStats {
    public long rxLevSeconds = 0;
    public long rscpSeconds = 0;
    public long rsrpSeconds = 0;
}
