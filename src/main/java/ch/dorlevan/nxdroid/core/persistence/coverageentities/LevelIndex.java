package ch.dorlevan.nxdroid.core.persistence.coverageentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * The last row index given out per technology at one coverage level.
 */
public class LevelIndex extends Entity {

	@Column(primaryKey = true, name = "level", type = Column.Type.Integer)
	public static final Object LEVEL = new Object();

	@Column(name = "last_id2g", type = Column.Type.Integer)
	public static final Object LAST_ID2G = new Object();

	@Column(name = "last_id3g", type = Column.Type.Integer)
	public static final Object LAST_ID3G = new Object();

	@Column(name = "last_id4g", type = Column.Type.Integer)
	public static final Object LAST_ID4G = new Object();

	public Integer getLevel() {
		return (Integer) this.get(LEVEL);
	}

	public void setLevel(Integer value) {
		this.set(LEVEL, value);
	}

	public Integer getLastId2g() {
		return (Integer) this.get(LAST_ID2G);
	}

	public void setLastId2g(Integer value) {
		this.set(LAST_ID2G, value);
	}

	public Integer getLastId3g() {
		return (Integer) this.get(LAST_ID3G);
	}

	public void setLastId3g(Integer value) {
		this.set(LAST_ID3G, value);
	}

	public Integer getLastId4g() {
		return (Integer) this.get(LAST_ID4G);
	}

	public void setLastId4g(Integer value) {
		this.set(LAST_ID4G, value);
	}

}
