package ch.dorlevan.nxdroid.core.jobs.tasks.measurement;

import ch.dorlevan.nxdroid.core.jobs.api.JobDetails;
import ch.dorlevan.nxdroid.core.jobs.api.JobEditor;
import ch.dorlevan.nxdroid.core.model.TaskStatus;

/**
 * Editable form. getEditor() and getDetails() each return a new object, so this instance is never
 * changed through them.
 */
public class CellMeasurement
extends BaseParams
implements JobDetails, JobEditor {

    public Integer switchedOn;

    public Integer connected;

    public Integer signalStrength;

    public TaskStatus attachResult;

    public TaskStatus callResult;

    public Integer cellId;
    public Integer valueG;
    public String textH;

    public String targetCellId;

    public String errorCode;

    /**
     * Creates an empty {@link CellMeasurement} object.
     */
    public CellMeasurement() {
        super();
    }

    /**
     * Creates a deep copy of a {@link CellMeasurement} object.
     * @param cellMeasurement The {@link CellMeasurement} object to copy from.
     */
    public CellMeasurement(CellMeasurement cellMeasurement) {
        // Copies references. For the Integer and String fields that is enough, because those types
        // are immutable. Any new field needs a line here, or copy() and snapshot() lose it.
        super(cellMeasurement);
        this.switchedOn = cellMeasurement.switchedOn;
        this.connected = cellMeasurement.connected;
        this.signalStrength = cellMeasurement.signalStrength;
        this.attachResult = cellMeasurement.attachResult;
        this.callResult = cellMeasurement.callResult;
        this.cellId = cellMeasurement.cellId;
        this.valueG = cellMeasurement.valueG;
        this.textH = cellMeasurement.textH;
        this.targetCellId = cellMeasurement.targetCellId;
        this.errorCode = cellMeasurement.errorCode;
    }

    @Override
    public final JobEditor getEditor() {
        // Each call returns a separate copy, so two editors obtained from the same object do not
        // see each other's changes.
        return copy();
    }

    public void setAttachResult(TaskStatus attachResult) {
        this.attachResult = attachResult;
    }

    public void setCallResult(TaskStatus callResult) {
        this.callResult = callResult;
    }

    public void setTextH(String textH) {
        this.textH = textH;
    }

    public void setSwitchedOn(Integer switchedOn) {
        this.switchedOn = switchedOn;
    }

    public void setTargetCellId(String targetCellId) {
        this.targetCellId = targetCellId;
    }

    public void setConnected(Integer connected) {
        this.connected = connected;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setSignalStrength(Integer signalStrength) {
        this.signalStrength = signalStrength;
    }

    public void setCellId(Integer cellId) {
        this.cellId = cellId;
    }

    public void setValueG(Integer valueG) {
        this.valueG = valueG;
    }

    @Override
    public final JobDetails getDetails() {
        // Later changes to this object do not reach a snapshot already returned.
        return snapshot();
    }

    /**
     * Creates a deep copy of a {@link CellMeasurement} object.
     * @return The deep copy {@link CellMeasurement} object.
     */
    public final CellMeasurement copy() {
        return new CellMeasurement(this);
    }

    /**
     * Creates a snapshot copy of a {@link CellMeasurement} object.
     * @return A {@link CellMeasurementSnapshot} object.
     */
    public final CellMeasurementSnapshot snapshot() {
        return new CellMeasurementSnapshot(this);
    }

}
