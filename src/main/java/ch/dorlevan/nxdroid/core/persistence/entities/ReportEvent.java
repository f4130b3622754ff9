/*
 * Maps a stored event report row to typed accessors, keyed by user id, event type and timestamp
 * together, with battery, CPU, storage, data use and APN fields alongside. Only the type is
 * translated: setType converts an int through EventType.toInteger, and getType converts it back
 * through EventType.fromInteger. Every other accessor casts or passes its value unchanged. Because
 * the type is part of the primary key, the way setType handles 0 decides which row an event lands
 * in.
 */
package ch.dorlevan.nxdroid.core.persistence.entities;

import ch.dorlevan.nxdroid.core.model.EventType;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class ReportEvent extends Entity {
    /**
     * The three key columns form the row identity. Two events for the same user and type at
     * different timestamp strings are separate rows, while an identical user, type and timestamp
     * address the same row.
     */
    @Column(name = "user_id", type = Column.Type.String, primaryKey = true)
    public final static Object USER_ID = new Object();
    @Column(name = "type", type = Column.Type.Integer, primaryKey = true)
    public final static Object TYPE = new Object();
    /**
     * The timestamp is a String column, so its text form, not a parsed time, is part of the key;
     * two spellings of the same moment give different rows.
     */
    @Column(name = "timestamp", type = Column.Type.String, primaryKey = true)
    public final static Object TIMESTAMP = new Object();
    @Column(name = "battery_level", type = Column.Type.Integer)
    public final static Object BATTERY_LEVEL = new Object();
    @Column(name = "cpu", type = Column.Type.Integer)
    public final static Object CPU = new Object();
    @Column(name = "used_app", type = Column.Type.String)
    public final static Object USED_APP = new Object();
    @Column(name = "init_battery", type = Column.Type.Integer)
    public final static Object INIT_BATTERY = new Object();
    @Column(name = "drainage_period", type = Column.Type.Integer)
    public final static Object DRAINAGE_PERIOD = new Object();
    @Column(name = "uptime_millis", type = Column.Type.Long)
    public final static Object UPTIME_MILLIS = new Object();
    @Column(name = "data_enabled", type = Column.Type.Boolean)
    public final static Object DATA_ENABLED = new Object();
    @Column(name = "pdp_cause", type = Column.Type.String)
    public final static Object PDP_CAUSE = new Object();
    @Column(name = "read", type = Column.Type.Boolean)
    public final static Object READ = new Object();
    @Column(name = "free_storage", type = Column.Type.Long)
    public final static Object FREE_STORAGE = new Object();
    @Column(name = "total_storage", type = Column.Type.Long)
    public final static Object TOTAL_STORAGE = new Object();
    @Column(name = "data_consumed", type = Column.Type.Long)
    public final static Object DATA_CONSUMED = new Object();
    @Column(name = "apn", type = Column.Type.String)
    public final static Object APN = new Object();
    @Column(name = "data_plan", type = Column.Type.Long)
    public final static Object DATA_PLAN = new Object();

    public String getAPN() {
        return (String) this.get(APN);
    }

    public Integer getBatteryLevel() {
        return (Integer) this.get(BATTERY_LEVEL);
    }

    public Integer getCpu() {
        return (Integer) this.get(CPU);
    }

    public Long getDataConsumed() {
        return (Long) this.get(DATA_CONSUMED);
    }

    public Boolean getDataEnabled() {
        return (Boolean) this.get(DATA_ENABLED);
    }

    public Long getDataPlan() {
        return (Long) this.get(DATA_PLAN);
    }

    public Integer getDrainagePeriod() {
        return (Integer) this.get(DRAINAGE_PERIOD);
    }

    public Long getFreeStorage() {
        return (Long) this.get(FREE_STORAGE);
    }

    public Integer getInitBattery() {
        return (Integer) this.get(INIT_BATTERY);
    }

    public String getPdpCause() {
        return (String) this.get(PDP_CAUSE);
    }

    public String getTimestamp() {
        return (String) this.get(TIMESTAMP);
    }

    public Long getTotalStorage() {
        return (Long) this.get(TOTAL_STORAGE);
    }

    /**
     * The stored Integer goes to EventType.fromInteger as it stands, with no null check here, so
     * what a missing type yields depends on fromInteger.
     */
    public int getType() {
        return EventType.fromInteger((Integer) this.get(TYPE));
    }

    public Long getUptimeMillis() {
        return (Long) this.get(UPTIME_MILLIS);
    }

    public String getUsedApp() {
        return (String) this.get(USED_APP);
    }

    public String getUserId() {
        return (String) this.get(USER_ID);
    }

    /**
     * Like the other getters, this returns a boxed value, so a caller unboxing it into boolean
     * must handle a null coming from get.
     */
    public Boolean isRead() {
        return (Boolean) this.get(READ);
    }

    public void setAPN(String value) {
        this.set(APN, value);
    }

    public void setBatteryLevel(Integer value) {
        this.set(BATTERY_LEVEL, value);
    }

    public void setCpu(Integer value) {
        this.set(CPU, value);
    }

    public void setDataConsumed(Long value) {
        this.set(DATA_CONSUMED, value);
    }

    public void setDataEnabled(Boolean value) {
        this.set(DATA_ENABLED, value);
    }

    public void setDataPlan(Long value) {
        this.set(DATA_PLAN, value);
    }

    public void setDrainagePeriod(Integer value) {
        this.set(DRAINAGE_PERIOD, value);
    }

    public void setFreeStorage(Long value) {
        this.set(FREE_STORAGE, value);
    }

    public void setInitBattery(Integer value) {
        this.set(INIT_BATTERY, value);
    }

    public void setPdpCause(String value) {
        this.set(PDP_CAUSE, value);
    }

    public void setRead(Boolean read) {
        this.set(READ, read);
    }

    public void setTimestamp(String value) {
        this.set(TIMESTAMP, value);
    }

    public void setTotalStorage(Long value) {
        this.set(TOTAL_STORAGE, value);
    }

    /**
     * A value of 0 is never handed to toInteger; setType(0) stores
     * EventType.toInteger(EventType.UNKNOWN) instead. Every nonzero value goes straight to
     * toInteger.
     */
    public void setType(int value) {
        this.set(TYPE, value != 0 ? EventType.toInteger(value) : EventType.toInteger(EventType.UNKNOWN));
    }

    public void setUptimeMillis(Long value) {
        this.set(UPTIME_MILLIS, value);
    }

    public void setUsedApp(String value) {
        this.set(USED_APP, value);
    }

    public void setUserId(String value) {
        this.set(USER_ID, value);
    }
}
