package ch.dorlevan.nxdroid.core.persistence.entities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * The traffic table of old versions, only kept to be dropped on upgrade.
 */
public class LegacyTrafficRecord extends Entity {

	@Column(primaryKey = true, name = "key", type = Column.Type.String)
	public static final Object KEY = new Object();

	@Column(name = "uid", type = Column.Type.Integer)
	public static final Object UID = new Object();

	@Column(name = "package_name", type = Column.Type.String)
	public static final Object PACKAGE_NAME = new Object();

	@Column(name = "up", type = Column.Type.Long)
	public static final Object UP = new Object();

	@Column(name = "down", type = Column.Type.Long)
	public static final Object DOWN = new Object();

	public String getKey() {
		return (String) this.get(KEY);
	}

	public void setKey(String value) {
		this.set(KEY, value);
	}

	public Integer getUid() {
		return (Integer) this.get(UID);
	}

	public void setUid(Integer value) {
		this.set(UID, value);
	}

	public String getPackageName() {
		return (String) this.get(PACKAGE_NAME);
	}

	public void setPackageName(String value) {
		this.set(PACKAGE_NAME, value);
	}

	public Long getUp() {
		return (Long) this.get(UP);
	}

	public void setUp(Long value) {
		this.set(UP, value);
	}

	public void setUp(long value) {
		this.set(UP, Long.valueOf(value));
	}

	public Long getDown() {
		return (Long) this.get(DOWN);
	}

	public void setDown(Long value) {
		this.set(DOWN, value);
	}

	public void setDown(long value) {
		this.set(DOWN, Long.valueOf(value));
	}

}
