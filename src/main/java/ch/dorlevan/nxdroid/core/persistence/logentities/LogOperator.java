/*
 * Holds one logged snapshot of the mobile operator and serving cell as a persistence row. Each
 * public static Object is an opaque column key whose @Column annotation supplies the column name,
 * type and primary-key flag, and the inherited get and set store values under those keys. Getters
 * cast the stored value back to its Java type. The radio access technology and data technology
 * columns are written as integers through NetworkType.toCode and DataTechnology.toMask, and read
 * back through fromInteger and fromMask. The equals method compares two snapshots on network
 * identity and technology only, ignoring the key, name, system and _tmp columns.
 */
package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.nxdroid.core.model.DataTechnology;
import ch.dorlevan.nxdroid.core.model.NetworkType;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class LogOperator extends Entity {

	/**
	 * Together with session_id this forms a composite primary key, so a session holds one row per
	 * secs_elapsed value. Each key is a distinct new Object(), so only its identity tells the
	 * columns apart.
	 */
	@Column(primaryKey = true, name = "secs_elapsed", type = Column.Type.Integer)
	public static final Object SECS_ELAPSED = new Object();

	@Column(primaryKey = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();

	@Column(name = "name", type = Column.Type.String)
	public static final Object NAME = new Object();

	@Column(name = "mcc", type = Column.Type.Integer)
	public static final Object MCC = new Object();

	@Column(name = "mnc", type = Column.Type.Integer)
	public static final Object MNC = new Object();

	/**
	 * Stored as the integer from NetworkType.toCode, so the raw column holds a code rather than
	 * the enum; setRat and getRat convert in each direction.
	 */
	@Column(name = "rat", type = Column.Type.Integer)
	public static final Object RADIO_ACCESS_TECHNOLOGY = new Object();

	@Column(name = "rat_tmp", type = Column.Type.Integer)
	public static final Object RADIO_ACCESS_TECHNOLOGY_TMP = new Object();

	/**
	 * Downlink and uplink technologies are held as integer masks from DataTechnology.toMask, and
	 * each has its own _tmp column that is set and read separately from the non-tmp value.
	 */
	@Column(name = "data_technology_downlink", type = Column.Type.Integer)
	public static final Object DATA_TECHNOLOGY_DOWNLINK = new Object();

	@Column(name = "data_technology_downlink_tmp", type = Column.Type.Integer)
	public static final Object DATA_TECHNOLOGY_DOWNLINK_TMP = new Object();

	@Column(name = "data_technology_uplink", type = Column.Type.Integer)
	public static final Object DATA_TECHNOLOGY_UPLINK = new Object();

	@Column(name = "data_technology_uplink_tmp", type = Column.Type.Integer)
	public static final Object DATA_TECHNOLOGY_UPLINK_TMP = new Object();

	@Column(name = "lac", type = Column.Type.Integer)
	public static final Object LAC = new Object();

	@Column(name = "lac_system", type = Column.Type.Integer)
	public static final Object LAC_SYSTEM = new Object();

	@Column(name = "cell_id", type = Column.Type.Integer)
	public static final Object CELL_ID = new Object();

	@Column(name = "cell_id_system", type = Column.Type.Integer)
	public static final Object CELL_ID_SYSTEM = new Object();

	/**
	 * Takes a LogOperator rather than Object, so it overloads Object.equals instead of overriding
	 * it; calls through an Object reference and hash-based collections do not reach it. A null op
	 * throws NullPointerException at the first getter. Rows with matching mcc, mnc, lac, cell id
	 * and technologies count as equal even when session or time differ.
	 */
	public boolean equals(LogOperator op) {
		if (!sameValue(getMcc(), op.getMcc()))
			return false;
		if (!sameValue(getMnc(), op.getMnc()))
			return false;
		if (!sameValue(getLac(), op.getLac()))
			return false;
		if (!sameValue(getCellId(), op.getCellId()))
			return false;
		// When this side has no downlink technology, the decision passes to the other side's
		// isEquivalentTo with null, so DataTechnology decides whether a one-sided null matches;
		// both null passes. The uplink check below works the same way.
		if (getDataTechnologyDownlink() != null) {
			if (!getDataTechnologyDownlink().isEquivalentTo(op.getDataTechnologyDownlink()))
				return false;
		} else {
			if ((op.getDataTechnologyDownlink() != null)
					&& !op.getDataTechnologyDownlink().isEquivalentTo(getDataTechnologyDownlink())) {
				return false;
			}
		}
		if (getDataTechnologyUplink() != null) {
			if (!getDataTechnologyUplink().isEquivalentTo(op.getDataTechnologyUplink()))
				return false;
		} else {
			if ((op.getDataTechnologyUplink() != null)
					&& !op.getDataTechnologyUplink().isEquivalentTo(getDataTechnologyUplink())) {
				return false;
			}
		}
		// Compares the two NetworkType results by reference, not with equals.
		if (getRat() != op.getRat())
			return false;
		return true;
	}

	// null-safe value comparison of boxed integers
	private static boolean sameValue(Integer first, Integer second) {
		// Uses equals instead of == because boxed Integers outside the small cached range are
		// separate objects: two boxed 1000s are unequal under == but equal here.
		return first == null ? second == null : first.equals(second);
	}

	public Integer getCellId() {
		return (Integer) get(CELL_ID);
	}

	public Integer getCellIdSystem() {
		return (Integer) get(CELL_ID_SYSTEM);
	}

	public DataTechnology getDataTechnologyDownlink() {
		// A stored value that is not an Integer fails the cast with ClassCastException before
		// reaching fromMask.
		return DataTechnology.fromMask((Integer) get(DATA_TECHNOLOGY_DOWNLINK));
	}

	public DataTechnology getDataTechnologyDownlinkTmp() {
		return DataTechnology.fromMask((Integer) get(DATA_TECHNOLOGY_DOWNLINK_TMP));
	}

	public DataTechnology getDataTechnologyUplink() {
		return DataTechnology.fromMask((Integer) get(DATA_TECHNOLOGY_UPLINK));
	}

	public DataTechnology getDataTechnologyUplinkTmp() {
		return DataTechnology.fromMask((Integer) get(DATA_TECHNOLOGY_UPLINK_TMP));
	}

	public Integer getLac() {
		return (Integer) get(LAC);
	}

	public Integer getLacSystem() {
		return (Integer) get(LAC_SYSTEM);
	}

	public Integer getMcc() {
		return (Integer) get(MCC);
	}

	public Integer getMnc() {
		return (Integer) get(MNC);
	}

	public String getName() {
		return (String) get(NAME);
	}

	public NetworkType getRat() {
		return NetworkType.fromInteger((Integer) get(RADIO_ACCESS_TECHNOLOGY));
	}

	public NetworkType getRatTmp() {
		return NetworkType.fromInteger((Integer) get(RADIO_ACCESS_TECHNOLOGY_TMP));
	}

	public Integer getSecsElapsed() {
		return (Integer) get(SECS_ELAPSED);
	}

	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}

	public void setCellId(Integer cellId) {
		set(CELL_ID, cellId);
	}

	public void setCellIdSystem(Integer cellIdSystem) {
		set(CELL_ID_SYSTEM, cellIdSystem);
	}

	public void setDataTechnologyDownlink(DataTechnology dataTechnologyDownlink) {
		set(DATA_TECHNOLOGY_DOWNLINK, DataTechnology.toMask(dataTechnologyDownlink));
	}

	public void setDataTechnologyDownlinkTmp(DataTechnology dataTechnologyDownlink) {
		set(DATA_TECHNOLOGY_DOWNLINK_TMP, DataTechnology.toMask(dataTechnologyDownlink));
	}

	public void setDataTechnologyUplink(DataTechnology dataTechnologyUplink) {
		set(DATA_TECHNOLOGY_UPLINK, DataTechnology.toMask(dataTechnologyUplink));
	}

	public void setDataTechnologyUplinkTmp(DataTechnology dataTechnologyUplink) {
		set(DATA_TECHNOLOGY_UPLINK_TMP, DataTechnology.toMask(dataTechnologyUplink));
	}

	public void setLac(Integer lac) {
		set(LAC, lac);
	}

	public void setLacSystem(Integer lacSystem) {
		set(LAC_SYSTEM, lacSystem);
	}

	public void setMcc(Integer mcc) {
		set(MCC, mcc);
	}

	public void setMnc(Integer mnc) {
		set(MNC, mnc);
	}

	public void setName(String name) {
		set(NAME, name);
	}

	public void setRat(NetworkType rat) {
		set(RADIO_ACCESS_TECHNOLOGY, NetworkType.toCode(rat));
	}

	public void setRatTmp(NetworkType rat) {
		set(RADIO_ACCESS_TECHNOLOGY_TMP, NetworkType.toCode(rat));
	}

	public void setSecsElapsed(Integer secsElapsed) {
		set(SECS_ELAPSED, secsElapsed);
	}

	public void setSessionId(Integer sessionId) {
		set(SESSION_ID, sessionId);
	}

}
