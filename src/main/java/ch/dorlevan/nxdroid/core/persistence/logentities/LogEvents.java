/*
 * Maps one row of a log-events table onto the Entity base, where each static Object token
 * annotated with @Column names a column and serves as the key for the inherited get and set calls.
 * fillParameters copies measurements from an EventReport2 onto the entity. setId then fixes the
 * three-part primary key and inserts the row through the given repository, so the other columns
 * should be filled before setId is called. Typed getters cast the stored value back to the Java
 * type that matches each column's Type, and the RAT column is converted between NetworkType and an
 * integer code.
 */
package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.nxdroid.core.event.EventReport2;
import ch.dorlevan.nxdroid.core.model.NetworkType;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Column.Type;
import ch.dorlevan.persistence.Entity;
import ch.dorlevan.persistence.Repository;

public class LogEvents extends Entity {

	//! Primary key
	@Column(primaryKey = true, name = "milisecs_elapsed", type = Type.Long)
	public static final Object MILISECS_ELAPSED = new Object();
	@Column(primaryKey = true, name = "session_id", type = Type.Integer)
	public static final Object SESSION_ID = new Object();
	
	/**
	 * Private and without a setter, so within this class only setId writes it, choosing a value
	 * that no stored row already uses.
	 */
	@Column(primaryKey = true, name = "receivedTimeMillis", type = Type.Long)
	private static final Object RECEIVED_MILLIS = new Object();
	
	@Column(name = "name", type = Type.String)
	public static final Object NAME = new Object();
	
	@Column(name = "params", type = Type.String)
	public static final Object PARAMS = new Object();
	
	@Column(name = "trackParams", type = Type.String)
	public static final Object TRACK_PARAMS = new Object();
	
	/**
	 * Boolean column; fillParameters fills it from EventReport2.isUserPresent().
	 */
	@Column(name = "user_activity", type = Type.Boolean)
	public static final Object USER_ACTIVITY = new Object();
	
	
	//! Cellular network fields
	@Column(name = "rat", type = Type.Integer)
	public static final Object RAT = new Object();
	@Column(name = "lac", type = Type.Integer)
	public static final Object LAC = new Object();
	@Column(name = "cell_id", type = Type.Integer)
	public static final Object CELL_ID = new Object();
	@Column(name = "rxlev", type = Type.Integer)
	public static final Object RXLEV = new Object();
	@Column(name = "rscp", type = Type.Integer)
	public static final Object RSCP = new Object();
	@Column(name = "rsrp", type = Type.Integer)
	public static final Object RSRP = new Object();
	@Column(name = "ecio", type = Type.Integer)
	public static final Object ECIO = new Object();
	@Column(name = "traffic", type = Type.Long)
	public static final Object TRAFFIC = new Object();
	
	//! System fields
	@Column(name = "battery_level", type = Type.Integer)
	public static final Object BATTERY_LEVEL = new Object();
	@Column(name = "ac_power", type = Type.Boolean)
	public static final Object AC_POWER = new Object();
	@Column(name = "ram", type = Type.Integer)
	public static final Object RAM = new Object();
	@Column(name = "cpu", type = Type.Integer)
	public static final Object CPU = new Object();
	@Column(name = "foreground_process", type = Type.String)
	public static final Object FOREGROUND_PROCESS = new Object();
	/**
	 * Double column, read back by getSpeed with a Double cast.
	 */
	@Column(name = "speed", type = Type.Double)
	public static final Object SPEED = new Object();
	
	

	/**
	 * Fills a log event given an <code>EventReport2</code>.
	 * @param eventReport the report to copy the values from
	 */
	public void fillParameters(EventReport2 eventReport) {
		// No repository call is made here; the insert shown is in setId, so this method should run
		// before setId for these values to be part of that insert. A null report throws
		// NullPointerException on this first call. setRat goes through NetworkType.toCode, so
		// dataTech must be a NetworkType.
		this.setParams(eventReport.getText());
		this.setUserActivity(eventReport.isUserPresent());
		this.setRat(eventReport.dataTech);
		this.setLac(eventReport.lac);
		this.setCellId(eventReport.cellId);
		this.setRxLev(eventReport.gsmSignal);
		this.setRscp(eventReport.umtsSignal);
		this.setRsrp(eventReport.lteSignal);
		this.setEcio(eventReport.plmnCode);
		this.setTraffic(eventReport.traffic);
		this.setBatteryLevel(eventReport.batteryLevel);
		this.setAcPower(eventReport.acPower);
		this.setRam(eventReport.ramUsage);
		this.setCpu(eventReport.cpuLoad);
		this.setForegroundProcess(eventReport.foregroundProcess);
		this.setSpeed(eventReport.accuracyMeters);
	}
	
	/**
	 * Chooses the elapsed-time key, sets the session, probes the repository for a free
	 * receivedTimeMillis and then inserts this entity.
	 */
	public void setId(Repository<LogEvents> logEventsRepo, Integer sessionId, long milisecsElapsed, long receivedTimeMillis, EventReport2 eventReport) {
		
		// With a null report no rule below applies and the caller's milisecsElapsed is kept as
		// passed.
		if (eventReport != null) {
			//! Use the received time as elapsed time unless the report carries its own
			if (eventReport.isUserPresent() || eventReport.isUserPresentSet()) {
				// Example with receivedTimeMillis 5000 and milisecsElapsed 1200: a report whose
				// user presence is true or set keeps 1200 unless it is flagged, in which case the
				// key becomes 5000.
				if (eventReport.isFlagged()) {
					milisecsElapsed = receivedTimeMillis;
				}
			} else {
				// Reached when neither isUserPresent nor isUserPresentSet holds; the received time
				// always replaces the elapsed time here, so 1200 becomes 5000 in the example
				// above.
				milisecsElapsed = receivedTimeMillis; 
			}
		}
		
		// Session and elapsed time are set before the probe so that the lookup sees the same key
		// values that insert will store.
		this.set(SESSION_ID, sessionId);
		this.set(MILISECS_ELAPSED, milisecsElapsed);
		
		//! Increment the received time until the primary key is free
		long receivedTime = receivedTimeMillis;
		do {
			// The post-increment stores the current value and then advances the counter: if rows
			// already hold 5000 and 5001 for this session and elapsed time, the loop sets 5000,
			// then 5001, then 5002, and stops once findById returns null, leaving 5002 on the
			// entity.
			this.set(RECEIVED_MILLIS, receivedTime++);
		} while (logEventsRepo.findById(this) != null);

		// Persists the row under the key found above; this is the only repository write in the
		// class.
		logEventsRepo.insert(this);
	}

	//
	// Primary key
	//
	public Long getMilisecsElapsed() {
		// Casts back to Long, the Java type of this Long column.
		return (Long) get(MILISECS_ELAPSED);
	}
	public void setMilisecsElapsed(Long milisecsElapsed) {
		set(MILISECS_ELAPSED, milisecsElapsed);
	}
	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}
	public void setSessionId(Integer sessionId) {
		set(SESSION_ID, sessionId);
	}

	//
	// Primary key
	//
	public Long getReceivedMillis() {
		// Returns the value setId chose, which is larger than the receivedTimeMillis passed in
		// whenever earlier rows clashed.
		return (Long) get(RECEIVED_MILLIS);
	}
	
	
	public String getParams() {
		return (String) get(PARAMS);
	}
	public void setParams(String params) {
		set(PARAMS, params);
	}


	public String getTrackParams() {
		return (String) get(TRACK_PARAMS);
	}
	public void setTrackParams(String trackParams) {
		set(TRACK_PARAMS, trackParams);
	}
	
	public String getName() {
		return (String) get(NAME);
	}
	public void setName(String name) {
		set(NAME, name);
	}


	public Boolean getUserActivity() {
		return (Boolean) get(USER_ACTIVITY);
	}
	public void setUserActivity(Boolean userActivity) {
		set(USER_ACTIVITY, userActivity);
	}

	
	//
	// Cellular network fields
	//
	public NetworkType getRat() {
		// Reads the integer code and passes it to NetworkType.fromInteger to rebuild the value
		// that setRat stored via toCode.
		return NetworkType.fromInteger((Integer) get(RAT));
	}
	public void setRat(NetworkType rat) {
		set(RAT, NetworkType.toCode(rat));
	}


	public Integer getLac() {
		return (Integer) get(LAC);
	}
	public void setLac(Integer lac) {
		set(LAC, lac);
	}


	public Integer getCellId() {
		return (Integer) get(CELL_ID);
	}
	public void setCellId(Integer cellId) {
		set(CELL_ID, cellId);
	}


	public Integer getRxLev() {
		return (Integer) get(RXLEV);
	}
	public void setRxLev(Integer rxLev) {
		set(RXLEV, rxLev);
	}


	public Integer getRscp() {
		return (Integer) get(RSCP);
	}
	public void setRscp(Integer rscp) {
		set(RSCP, rscp);
	}

	public Integer getRsrp() {
		return (Integer) get(RSRP);
	}
	public void setRsrp(Integer rsrp) {
		set(RSRP, rsrp);
	}

	public Integer getEcio() {
		return (Integer) get(ECIO);
	}
	public void setEcio(Integer ecio) {
		set(ECIO, ecio);
	}
	
	public Long getTraffic() {
		return (Long) get(TRAFFIC);
	}
	public void setTraffic(Long traffic) {
		set(TRAFFIC, traffic);
	}
	
	public Integer getBatteryLevel() {
		return (Integer) get(BATTERY_LEVEL);
	}
	public void setBatteryLevel(Integer batteryLevel) {
		set(BATTERY_LEVEL, batteryLevel);
	}


	public Boolean getAcPower() {
		return (Boolean) get(AC_POWER);
	}
	public void setAcPower(Boolean acPower) {
		set(AC_POWER, acPower);
	}


	public Integer getRam() {
		return (Integer) get(RAM);
	}

	public void setRam(Integer ram) {
		set(RAM, ram);
	}

	public Integer getCpu() {
		return (Integer) get(CPU);
	}
	public void setCpu(Integer cpu) {
		set(CPU, cpu);
	}


	/**
	 * Plain String column with no conversion in either direction.
	 */
	public String getForegroundProcess() {
		return (String) get(FOREGROUND_PROCESS);
	}
	public void setForegroundProcess(String foregroundProcess) {
		set(FOREGROUND_PROCESS, foregroundProcess);
	}


	public Double getSpeed() {
		return (Double) get(SPEED);
	}
	public void setSpeed(Double speed) {
		set(SPEED, speed);
	}


}
