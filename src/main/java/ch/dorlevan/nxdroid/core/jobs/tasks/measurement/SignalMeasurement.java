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

    public Integer switchedOn;

    public TaskStatus cellularStatus;

    public Integer attached;

    public TaskStatus measurementResult;

    public Long firstTimestamp;

    public Integer loopCount;

    public Integer averageSignal;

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
        this.switchedOn = signalMeasurement.switchedOn;
        this.cellularStatus = signalMeasurement.cellularStatus;
        this.attached = signalMeasurement.attached;
        this.measurementResult = signalMeasurement.measurementResult;
        this.firstTimestamp = signalMeasurement.firstTimestamp;
        this.loopCount = signalMeasurement.loopCount;
        this.averageSignal = signalMeasurement.averageSignal;
    }

    @Override
    public final JobEditor getEditor() {
        // A fresh copy per call, never shared between editors.
        return copy();
    }

    public void setCellularStatus(TaskStatus cellularStatus) {
        this.cellularStatus = cellularStatus;
    }

    public void setFirstTimestamp(Long firstTimestamp) {
        this.firstTimestamp = firstTimestamp;
    }

    public void setMeasurementResult(TaskStatus measurementResult) {
        this.measurementResult = measurementResult;
    }

    public void setSwitchedOn(Integer switchedOn) {
        this.switchedOn = switchedOn;
    }

    public void setAttached(Integer attached) {
        this.attached = attached;
    }

    public void setLoopCount(Integer loopCount) {
        this.loopCount = loopCount;
    }

    public void setAverageSignal(Integer averageSignal) {
        this.averageSignal = averageSignal;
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
