/*
 * Maps a stored report session row, keyed by install id and session id together, to typed
 * accessors for its trigger, timestamp, job name, status, location and data technology values. Two
 * fields are translated. The session trigger goes through JobTrigger.toInt and fromInt, the same
 * encoding LogPacket uses for its session_trigger column. The status goes through JobStatus.toCode
 * and fromCode. All other accessors cast or pass their values unchanged.
 */
package ch.dorlevan.nxdroid.core.persistence.entities;

import ch.dorlevan.nxdroid.core.model.JobStatus;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class ReportSession extends Entity {
    /**
     * install_id and session_id together are the primary key, so session ids need only be distinct
     * within one install id.
     */
    @Column(name = "install_id", type = Column.Type.String, primaryKey = true)
    public final static Object INSTALL_ID = new Object();
    @Column(name = "session_id", type = Column.Type.Integer, primaryKey = true)
    public final static Object SESSION_ID = new Object();
    @Column(name = "session_trigger", type = Column.Type.Integer)
    public final static Object SESSION_TRIGGER = new Object();
    @Column(name = "timestamp", type = Column.Type.String)
    public final static Object TIMESTAMP = new Object();
    @Column(name = "job_name", type = Column.Type.String)
    public final static Object JOB_NAME = new Object();
    @Column(name = "db_id", type = Column.Type.Integer)
    public final static Object DB_ID = new Object();
    @Column(name = "report_ended", type = Column.Type.Boolean)
    public final static Object REPORT_ENDED = new Object();
    @Column(name = "status", type = Column.Type.Integer)
    public final static Object STATUS = new Object();
    /**
     * Latitude, longitude and horizontalAccuracy are stored as Double. The accuracy column name is
     * camelCase unlike the others, and the annotation's name, not the constant, gives that column
     * its name.
     */
    @Column(name = "latitude", type = Column.Type.Double)
    public final static Object LATITUDE = new Object();
    @Column(name = "longitude", type = Column.Type.Double)
    public final static Object LONGITUDE = new Object();
    @Column(name = "data_technologies", type = Column.Type.Integer)
    public final static Object DATA_TECHNOLOGIES = new Object();
    @Column(name = "horizontalAccuracy", type = Column.Type.Double)
    public final static Object HORIZONTAL_ACCURACY = new Object();

    public Integer getDataTechnologies() {
        return (Integer) this.get(DATA_TECHNOLOGIES);
    }

    public Integer getDbId() {
        return (Integer) this.get(DB_ID);
    }

    public Double getHorizontalAccuracy() {
        return (Double) this.get(HORIZONTAL_ACCURACY);
    }

    public String getInstallId() {
        return (String) this.get(INSTALL_ID);
    }

    public String getJobName() {
        return (String) this.get(JOB_NAME);
    }

    public Double getLatitude() {
        return (Double) this.get(LATITUDE);
    }

    public Double getLongitude() {
        return (Double) this.get(LONGITUDE);
    }

    public Boolean getReportEnded() {
        return (Boolean) this.get(REPORT_ENDED);
    }

    public Integer getSessionId() {
        return (Integer) this.get(SESSION_ID);
    }

    /**
     * The int cast unboxes the stored value, so a session saved without a trigger throws
     * NullPointerException here before JobTrigger.fromInt is reached.
     */
    public JobTrigger getSessionTrigger() {
        return JobTrigger.fromInt((int) this.get(SESSION_TRIGGER));
    }

    /**
     * The stored value goes to JobStatus.fromCode as an Integer without unboxing, so a missing
     * status raises no NullPointerException in this method; what it yields is left to fromCode.
     */
    public JobStatus getStatus() {
        return JobStatus.fromCode((Integer) this.get(STATUS));
    }

    public String getTimestamp() {
        return (String) this.get(TIMESTAMP);
    }

    public void setHorizontalAccuracy(Double value) {
        this.set(HORIZONTAL_ACCURACY, value);
    }

    public void setDataTechnologies(Integer value) {
        this.set(DATA_TECHNOLOGIES, value);
    }

    public void setDbId(Integer value) {
        this.set(DB_ID, value);
    }


    public void setInstallId(String value) {
        this.set(INSTALL_ID, value);
    }

    public void setJobName(String value) {
        this.set(JOB_NAME, value);
    }

    public void setLatitude(Double value) {
        this.set(LATITUDE, value);
    }

    public void setLongitude(Double value) {
        this.set(LONGITUDE, value);
    }

    public void setReportEnded(Boolean value) {
        this.set(REPORT_ENDED, value);
    }

    public void setSessionId(Integer value) {
        this.set(SESSION_ID, value);
    }

    public void setSessionTrigger(JobTrigger value) {
        this.set(SESSION_TRIGGER, JobTrigger.toInt(value));
    }

    /**
     * The column receives the code from JobStatus.toCode, so getStatus returns the same status
     * only where fromCode reverses toCode.
     */
    public void setStatus(JobStatus value) {
        this.set(STATUS, JobStatus.toCode(value));
    }

    public void setTimestamp(String value) {
        this.set(TIMESTAMP, value);
    }
}
