/*
 * Maps one stored job row to typed accessors. Each static marker object is annotated with its
 * column name, its type and whether it belongs to the primary key, and every getter and setter
 * passes that marker to the inherited get or set. Rows are keyed by install id and job id
 * together. Only the license is converted: License2.toParcel turns it into an Integer on write and
 * License2.fromParcel turns it back on read, so the column holds the parcel code and not the
 * License2 object.
 */
package ch.dorlevan.nxdroid.core.persistence.entities;

import ch.dorlevan.nxdroid.core.model.License2;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class Job extends Entity {

    /**
     * install_id and job_id form a composite primary key, so the same job id under two install ids
     * gives two separate rows. The markers are private, so only this class's accessors reach these
     * columns.
     */
    @Column(primaryKey = true, name = "install_id", type = Column.Type.String)
    private final static Object INSTALL_ID = new Object();
    @Column(primaryKey = true, name = "job_id", type = Column.Type.Integer)
    private final static Object JOB_ID = new Object();
    @Column(name = "name", type = Column.Type.String)
    private final static Object NAME = new Object();
    @Column(name = "description", type = Column.Type.String)
    private final static Object DESCRIPTION = new Object();
    @Column(name = "trigger", type = Column.Type.String)
    private final static Object TRIGGER = new Object();
    @Column(name = "timestamp", type = Column.Type.String)
    private final static Object TIMESTAMP = new Object();
    @Column(name = "xml_document", type = Column.Type.String)
    private final static Object XML_DOCUMENT = new Object();
    @Column(name = "only_call_task", type = Column.Type.Boolean)
    private final static Object ONLY_CALL_TASK = new Object();
    @Column(name = "license", type = Column.Type.Integer)
    private final static Object LICENSE = new Object();
    @Column(name = "permission_to_upload", type = Column.Type.Boolean)
    private final static Object PERMISSION_TO_UPLOAD = new Object();

    public String getDescription() {
        return (String)this.get(DESCRIPTION);
    }

    public String getInstallId() {
        return (String)this.get(INSTALL_ID);
    }

    public Integer getJobId() {
        return (Integer)this.get(JOB_ID);
    }

    /**
     * The stored value is cast to Integer before License2.fromParcel, so a value stored under
     * another type by other code throws ClassCastException here.
     */
    public License2 getLicense(){
        return License2.fromParcel((Integer)this.get(LICENSE));
    }

    public String getName() {
        return (String)this.get(NAME);
    }

    public Boolean getOnlyCallTask() {
        return (Boolean)this.get(ONLY_CALL_TASK);
    }

    public Boolean getPermissionToUpload() {
        return (Boolean)this.get(PERMISSION_TO_UPLOAD);
    }

    public String getTimestamp() {
        return (String)this.get(TIMESTAMP);
    }

    public String getTrigger() {
        return (String)this.get(TRIGGER);
    }

    public String getXmlDocument() {
        return (String)this.get(XML_DOCUMENT);
    }

    public void setDescription(String value) {
        this.set(DESCRIPTION, value);
    }

    public void setInstallId(String value) {
        this.set(INSTALL_ID, value);
    }

    public void setJobId(Integer value) {
        this.set(JOB_ID, value);
    }

    /**
     * The column receives the parcel code, so getLicense gives back the same License2 only as far
     * as toParcel and fromParcel reverse each other.
     */
    public void setLicense(License2 value) {
        this.set(LICENSE, License2.toParcel(value));
    }

    public void setName(String value) {
        this.set(NAME, value);
    }

    public void setOnlyCallTask(Boolean value) {
        this.set(ONLY_CALL_TASK, value);
    }

    public void setPermissionToUpload(Boolean value) {
        this.set(PERMISSION_TO_UPLOAD, value);
    }

    public void setTimestamp(String value) {
        this.set(TIMESTAMP, value);
    }

    public void setTrigger(String value) {
        this.set(TRIGGER, value);
    }

    public void setXmlDocument(String value) {
        this.set(XML_DOCUMENT, value);
    }
}
