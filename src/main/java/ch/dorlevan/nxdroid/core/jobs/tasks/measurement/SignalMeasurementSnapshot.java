/*
 * Read-only form of SignalMeasurement, returned by its getDetails. The constructor copies all
 * values. Setters for the connection, transfer, timestamp and jitter fields, and inherited ones
 * such as setPriority and setLimit, are overridden with empty bodies, so calls through them change
 * nothing.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.measurement;

import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.model.TaskStatus;

public final class SignalMeasurementSnapshot
extends SignalMeasurement {

    /**
     * Create an empty {@link SignalMeasurementSnapshot} object.
     */
    public SignalMeasurementSnapshot() {
        super();
    }

    /**
     * Create a {@link SignalMeasurementSnapshot} object with the supplied raw data.
     * @param signalMeasurement A {@link SignalMeasurement} object to copy from.
     */
    public SignalMeasurementSnapshot(SignalMeasurement signalMeasurement) {
        // Copies through the SignalMeasurement copy constructor; because the parent's copy() is
        // final, copying a snapshot yields an editable SignalMeasurement.
        super(signalMeasurement);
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
    public final void setConnectionStatus(TaskStatus connectionStatus) {}

    @Override
    public final void setRetries(Integer retries) {}

    @Override
    public final void setFirstTimestamp(Long firstTimestamp) {}

    @Override
    public final void setTimeout(int timeout) {}

    @Override
    public final void setTransferStatus(TaskStatus transferStatus) {}

    @Override
    public final void setDelay(Integer delay) {}

    @Override
    public final void setRepeatCount(int repeatCount) {}

    @Override
    public final void setConnectionDelay(Integer connectionDelay) {}

    @Override
    public final void setInitTimestamp(Long initTimestamp) {}

    @Override
    public final void setLimit(int limit) {}

    @Override
    public final void setTransferDuration(Integer transferDuration) {}

    @Override
    public final void setJitterRepetitions(Integer jitterRepetitions) {}

    @Override
    public final void setJitter(Integer jitter) {}

}
