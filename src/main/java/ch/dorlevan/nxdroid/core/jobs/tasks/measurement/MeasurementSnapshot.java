/*
 * Read-only form of Measurement, returned by getDetails. It copies all values through the
 * Measurement copy constructor. It overrides every Measurement setter, and inherited ones such as
 * setPriority, setTimeout, setLimit and setRetries, with empty bodies. Calling any of them leaves
 * the snapshot unchanged and raises no error.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.measurement;

import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.model.TaskStatus;

public final class MeasurementSnapshot
extends Measurement {

    /**
     * Public no-argument constructor gives an empty snapshot, unlike the package-private
     * Measurement constructors.
     */
    public MeasurementSnapshot() {
    }

    /**
     * Package-private, so code outside this package gets a filled snapshot only through
     * Measurement.snapshot() or getDetails().
     */
    MeasurementSnapshot(Measurement measurement) {
        super(measurement);
    }

    /**
     * The argument is dropped without an error; the same holds for every setter below.
     */
    @Override
    public final void setPriority(int priority) {}

    @Override
    public final void setSpec(JobSpec spec) {}

    @Override
    public final void setLoopSpec(LoopSpec spec) {}

    @Override
    public final void setStatus(TaskStatus status) {}

    @Override
    public final void setLatencyAvg(Double latencyAvg) {}

    @Override
    public final void setTimestamp(Long timestamp) {}

    @Override
    public final void setTimeout(int timeout) {}

    @Override
    public final void setRatioB(Double ratioB) {}

    @Override
    public final void setDelay(Integer delay) {}

    @Override
    public final void setRepeatCount(int repeatCount) {}

    @Override
    public final void setRatioC(Double ratioC) {}

    @Override
    public final void setPacketsSent(Integer packetsSent) {}

    @Override
    public final void setInitTimestamp(Long initTimestamp) {}

    @Override
    public final void setLimit(int limit) {}

    @Override
    public final void setRatioD(Double ratioD) {}

    @Override
    public final void setPacketsCorrect(Integer packetsCorrect) {}

    @Override
    public final void setRatioE(Double ratioE) {}

    @Override
    public final void setPacketsDiscarded(Integer packetsDiscarded) {}

    @Override
    public final void setValueF(Integer valueF) {}

    @Override
    public final void setValueG(Integer valueG) {}

    @Override
    public final void setValueH(Integer valueH) {}

    @Override
    public final void setValueI(Integer valueI) {}

    @Override
    public final void setValueJ(Integer valueJ) {}

    @Override
    public final void setValueK(Integer valueK) {}

    @Override
    public final void setValueR(Integer valueR) {}

    @Override
    public final void setValueS(Integer valueS) {}

    @Override
    public final void setValueT(Integer valueT) {}

    @Override
    public final void setRetries(Integer retries) {}

}
