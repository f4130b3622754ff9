/*
 * Holds the values of one measurement run on top of BaseParams: status, timestamp, packet counts,
 * average latency, and several Integer values and Double ratios. getEditor returns a new
 * Measurement copy, and getDetails returns a MeasurementSnapshot whose setters ignore their
 * arguments. Both constructors are package-private, so code outside this package cannot construct
 * one directly and works with copy() and snapshot() on an existing instance instead.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.measurement;

import ch.dorlevan.nxdroid.core.jobs.api.JobDetails;
import ch.dorlevan.nxdroid.core.jobs.api.JobEditor;
import ch.dorlevan.nxdroid.core.model.TaskStatus;

public class Measurement
extends BaseParams
implements JobDetails, JobEditor {

    public TaskStatus status;

    public Long timestamp;

    public Integer packetsSent;

    public Integer packetsCorrect;

    public Integer packetsDiscarded;
    public Integer valueF;
    public Integer valueG;
    public Integer valueH;
    public Integer valueI;
    public Integer valueJ;
    public Integer valueK;
    public Integer valueR;
    public Integer valueS;
    public Integer valueT;

    private Double ratioF;
    private Double ratioG;
    private Double ratioH;
    private Double ratioI;
    private Double ratioJ;
    private Double ratioK;

    public Double latencyAvg;

    public Double ratioB;

    public Double ratioC;

    public Double ratioD;

    private Double ratioE;

    /**
     * Leaves every field null.
     */
    Measurement() {
    }

    /**
     * Copies every field declared here, the private ratios included, after the BaseParams copy.
     * Integer, Long and Double values are immutable, so the copy shares no changeable value
     * through them.
     */
    Measurement(Measurement measurement) {
        super(measurement);
        this.status = measurement.status;
        this.timestamp = measurement.timestamp;
        this.packetsSent = measurement.packetsSent;
        this.packetsCorrect = measurement.packetsCorrect;
        this.packetsDiscarded = measurement.packetsDiscarded;
        this.valueF = measurement.valueF;
        this.valueG = measurement.valueG;
        this.valueH = measurement.valueH;
        this.valueI = measurement.valueI;
        this.valueJ = measurement.valueJ;
        this.valueK = measurement.valueK;
        this.valueR = measurement.valueR;
        this.valueS = measurement.valueS;
        this.valueT = measurement.valueT;
        this.ratioF = measurement.ratioF;
        this.ratioG = measurement.ratioG;
        this.ratioH = measurement.ratioH;
        this.ratioI = measurement.ratioI;
        this.ratioJ = measurement.ratioJ;
        this.ratioK = measurement.ratioK;
        this.latencyAvg = measurement.latencyAvg;
        this.ratioB = measurement.ratioB;
        this.ratioC = measurement.ratioC;
        this.ratioD = measurement.ratioD;
        this.ratioE = measurement.ratioE;
    }

    @Override
    public final JobEditor getEditor() {
        // Returns a fresh copy, so edits never touch this instance.
        return copy();
    }

    /**
     * Setters are non-final so that MeasurementSnapshot can override them with empty bodies.
     */
    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public void setLatencyAvg(Double latencyAvg) {
        this.latencyAvg = latencyAvg;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setRatioB(Double ratioB) {
        this.ratioB = ratioB;
    }

    public void setRatioC(Double ratioC) {
        this.ratioC = ratioC;
    }

    public void setPacketsSent(Integer packetsSent) {
        this.packetsSent = packetsSent;
    }

    public void setRatioD(Double ratioD) {
        this.ratioD = ratioD;
    }

    public void setPacketsCorrect(Integer packetsCorrect) {
        this.packetsCorrect = packetsCorrect;
    }

    public void setRatioE(Double ratioE) {
        this.ratioE = ratioE;
    }

    public void setPacketsDiscarded(Integer packetsDiscarded) {
        this.packetsDiscarded = packetsDiscarded;
    }

    public void setValueF(Integer valueF) {
        this.valueF = valueF;
    }

    public void setValueG(Integer valueG) {
        this.valueG = valueG;
    }

    @Override
    public final JobDetails getDetails() {
        // Taken from the current values; later edits to this object do not reach the returned
        // details.
        return snapshot();
    }

    public void setValueH(Integer valueH) {
        this.valueH = valueH;
    }

    /**
     * Final, so even a MeasurementSnapshot returns a plain editable Measurement here.
     */
    public final Measurement copy() {
        return new Measurement(this);
    }

    public void setValueI(Integer valueI) {
        this.valueI = valueI;
    }

    /**
     * Final, so calling it on a snapshot yields another snapshot with the same values.
     */
    public final MeasurementSnapshot snapshot() {
        return new MeasurementSnapshot(this);
    }

    public void setValueJ(Integer valueJ) {
        this.valueJ = valueJ;
    }

    public void setValueK(Integer valueK) {
        this.valueK = valueK;
    }

    public void setValueR(Integer valueR) {
        this.valueR = valueR;
    }

    public void setValueS(Integer valueS) {
        this.valueS = valueS;
    }

    public void setValueT(Integer valueT) {
        this.valueT = valueT;
    }

}
