package ch.dorlevan.nxdroid.core.jobs.tasks.measurement;

import ch.dorlevan.nxdroid.core.jobs.api.JobDetails;
import ch.dorlevan.nxdroid.core.jobs.api.JobEditor;
import ch.dorlevan.nxdroid.core.model.TaskStatus;

/**
 * Editable form. getEditor() hands out a new copy and getDetails() a new snapshot, so neither
 * exposes this instance.
 */
public class SignalMeasurement
extends BaseParams
implements JobDetails, JobEditor {

    public Integer connectionDelay;

    public TaskStatus connectionStatus;

    public Integer transferDuration;

    public TaskStatus transferStatus;

    public Long firstTimestamp;

    public Integer jitterRepetitions;

    public Integer jitter;

    /**
     * Creates an empty signal measurement object.
     */
    public SignalMeasurement() {
        super();
    }

    /**
     * Creates a deep copy of a {@link SignalMeasurement} object.
     * @param signalMeasurement The {@link SignalMeasurement} object to copy from.
     */
    public SignalMeasurement(SignalMeasurement signalMeasurement) {
        // Field references are copied one by one. Integer and Long are immutable, so copy and
        // source cannot change each other through them. A new field must be added here too, or
        // copies drop it.
        super(signalMeasurement);
        this.connectionDelay = signalMeasurement.connectionDelay;
        this.connectionStatus = signalMeasurement.connectionStatus;
        this.transferDuration = signalMeasurement.transferDuration;
        this.transferStatus = signalMeasurement.transferStatus;
        this.firstTimestamp = signalMeasurement.firstTimestamp;
        this.jitterRepetitions = signalMeasurement.jitterRepetitions;
        this.jitter = signalMeasurement.jitter;
    }

    @Override
    public final JobEditor getEditor() {
        // A fresh copy per call, never shared between editors.
        return copy();
    }

    public void setConnectionStatus(TaskStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public void setFirstTimestamp(Long firstTimestamp) {
        this.firstTimestamp = firstTimestamp;
    }

    public void setTransferStatus(TaskStatus transferStatus) {
        this.transferStatus = transferStatus;
    }

    public void setConnectionDelay(Integer connectionDelay) {
        this.connectionDelay = connectionDelay;
    }

    public void setTransferDuration(Integer transferDuration) {
        this.transferDuration = transferDuration;
    }

    public void setJitterRepetitions(Integer jitterRepetitions) {
        this.jitterRepetitions = jitterRepetitions;
    }

    public void setJitter(Integer jitter) {
        this.jitter = jitter;
    }

    @Override
    public final JobDetails getDetails() {
        // Snapshot taken at call time; later edits here do not reach it.
        return snapshot();
    }

    /**
     * Creates a deep copy of a {@link SignalMeasurement} object.
     * @return The deep copy {@link SignalMeasurement} object.
     */
    public final SignalMeasurement copy() {
        return new SignalMeasurement(this);
    }

    /**
     * Creates a snapshot copy of a {@link SignalMeasurement} object.
     * @return A {@link SignalMeasurementSnapshot} object.
     */
    public final SignalMeasurementSnapshot snapshot() {
        return new SignalMeasurementSnapshot(this);
    }

}
