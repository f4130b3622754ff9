/*
 * Read-only form of CellMeasurement, returned by getDetails. It copies all values when built. It
 * overrides every CellMeasurement setter, and several inherited ones such as setPriority,
 * setTimeout and setLimit, with empty bodies. Calls through those setters therefore leave it
 * unchanged and raise no error.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.measurement;

import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.model.TaskStatus;

/**
 * Final, so no subclass can bring the setters back.
 */
public final class CellMeasurementSnapshot
extends CellMeasurement {

    /**
     * Create an empty {@link CellMeasurementSnapshot} object.
     */
    public CellMeasurementSnapshot() {
        super();
    }

    /**
     * Create a {@link CellMeasurementSnapshot} object with the supplied raw data.
     * @param cellMeasurement A {@link CellMeasurement} object to copy from.
     */
    public CellMeasurementSnapshot(CellMeasurement cellMeasurement) {
        // Copies through the CellMeasurement copy constructor, which copies every field of the
        // source.
        super(cellMeasurement);
    }

    /**
     * The argument is ignored rather than rejected; the same holds for every setter below.
     */
    @Override
    public final void setPriority(int priority) {}

    @Override
    public final void setSpec(JobSpec spec) {}

    @Override
    public final void setLoopSpec(LoopSpec spec) {}

    @Override
    public final void setAccessStatus(TaskStatus accessStatus) {}

    @Override
    public final void setRetries(Integer retries) {}

    @Override
    public final void setTimeout(int timeout) {}

    @Override
    public final void setTransferStatus(TaskStatus transferStatus) {}

    @Override
    public final void setDelay(Integer delay) {}

    @Override
    public final void setBufferingTime(String bufferingTime) {}

    @Override
    public final void setRepeatCount(int repeatCount) {}

    @Override
    public final void setAccessTime(Integer accessTime) {}

    @Override
    public final void setBufferingTimestamps(String bufferingTimestamps) {}

    @Override
    public final void setInitTimestamp(Long initTimestamp) {}

    @Override
    public final void setLimit(int limit) {}

    @Override
    public final void setTransferDuration(Integer transferDuration) {}

    @Override
    public final void setErrorCode(String errorCode) {}

    @Override
    public final void setInitialBuffering(Integer initialBuffering) {}

    @Override
    public final void setPlayingTime(Integer playingTime) {}

    @Override
    public final void setBufferingPeriods(Integer bufferingPeriods) {}

}
