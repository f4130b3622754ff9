/*
 * Holds the results of a cell measurement on top of BaseParams: access, transfer, buffering and
 * playback values plus an error code. getEditor returns a fresh mutable copy, and getDetails
 * returns a CellMeasurementSnapshot whose setters ignore their arguments. So code that edits a
 * result works on a copy, and code that reads details gets values frozen at that moment. The copy
 * constructor first delegates to the BaseParams copy constructor and then copies every field
 * declared here.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.measurement;

import ch.dorlevan.nxdroid.core.jobs.api.JobDetails;
import ch.dorlevan.nxdroid.core.jobs.api.JobEditor;
import ch.dorlevan.nxdroid.core.model.TaskStatus;

public class CellMeasurement
extends BaseParams
implements JobDetails, JobEditor {

    public Integer accessTime;

    public Integer transferDuration;

    public Integer initialBuffering;

    public TaskStatus accessStatus;

    public TaskStatus transferStatus;

    public Integer playingTime;
    public Integer bufferingPeriods;
    public String bufferingTime;

    public String bufferingTimestamps;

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
        super(cellMeasurement);
        // Integer and String values are immutable, so sharing them does not let later edits leak
        // between the copy and the source.
        this.accessTime = cellMeasurement.accessTime;
        this.transferDuration = cellMeasurement.transferDuration;
        this.initialBuffering = cellMeasurement.initialBuffering;
        this.accessStatus = cellMeasurement.accessStatus;
        this.transferStatus = cellMeasurement.transferStatus;
        this.playingTime = cellMeasurement.playingTime;
        this.bufferingPeriods = cellMeasurement.bufferingPeriods;
        this.bufferingTime = cellMeasurement.bufferingTime;
        this.bufferingTimestamps = cellMeasurement.bufferingTimestamps;
        this.errorCode = cellMeasurement.errorCode;
    }

    @Override
    public final JobEditor getEditor() {
        // Edits go to a new copy, never to this object; the caller must keep the returned editor
        // to keep the changes.
        return copy();
    }

    /**
     * Setters are non-final so that CellMeasurementSnapshot can override them with empty bodies.
     */
    public void setAccessStatus(TaskStatus accessStatus) {
        this.accessStatus = accessStatus;
    }

    public void setTransferStatus(TaskStatus transferStatus) {
        this.transferStatus = transferStatus;
    }

    public void setBufferingTime(String bufferingTime) {
        this.bufferingTime = bufferingTime;
    }

    public void setAccessTime(Integer accessTime) {
        this.accessTime = accessTime;
    }

    public void setBufferingTimestamps(String bufferingTimestamps) {
        this.bufferingTimestamps = bufferingTimestamps;
    }

    public void setTransferDuration(Integer transferDuration) {
        this.transferDuration = transferDuration;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setInitialBuffering(Integer initialBuffering) {
        this.initialBuffering = initialBuffering;
    }

    public void setPlayingTime(Integer playingTime) {
        this.playingTime = playingTime;
    }

    public void setBufferingPeriods(Integer bufferingPeriods) {
        this.bufferingPeriods = bufferingPeriods;
    }

    @Override
    public final JobDetails getDetails() {
        // Built from the current values, so later setter calls on this object do not change the
        // returned details.
        return snapshot();
    }

    /**
     * Creates a deep copy of a {@link CellMeasurement} object.
     * @return The deep copy {@link CellMeasurement} object.
     */
    public final CellMeasurement copy() {
        // Final, so even a snapshot returns a plain editable CellMeasurement here.
        return new CellMeasurement(this);
    }

    /**
     * Creates a snapshot copy of a {@link CellMeasurement} object.
     * @return A {@link CellMeasurementSnapshot} object.
     */
    public final CellMeasurementSnapshot snapshot() {
        // Final, so calling it on a snapshot yields another snapshot with the same values.
        return new CellMeasurementSnapshot(this);
    }

}
