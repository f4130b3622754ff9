package ch.dorlevan.nxdroid.core.persistence.coverageentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * One block of the global 2g coverage map at a block size of 1000: its bounds (in microdegrees), its normalised dB value and its colour.
 */
public class CoverageGlobal2g1000 extends Entity {

	@Column(primaryKey = true, name = "key", type = Column.Type.String)
	public static final Object KEY = new Object();

	@Column(name = "left", type = Column.Type.Integer)
	public static final Object LEFT = new Object();

	@Column(name = "right", type = Column.Type.Integer)
	public static final Object RIGHT = new Object();

	@Column(name = "top", type = Column.Type.Integer)
	public static final Object TOP = new Object();

	@Column(name = "bottom", type = Column.Type.Integer)
	public static final Object BOTTOM = new Object();

	@Column(name = "db_value", type = Column.Type.Double)
	public static final Object DB_VALUE = new Object();

	@Column(name = "rgb_value", type = Column.Type.Integer)
	public static final Object RGB_VALUE = new Object();

	public String getKey() {
		return (String) this.get(KEY);
	}

	public void setKey(String value) {
		this.set(KEY, value);
	}

	public Integer getLeft() {
		return (Integer) this.get(LEFT);
	}

	public void setLeft(Integer value) {
		this.set(LEFT, value);
	}

	public Integer getRight() {
		return (Integer) this.get(RIGHT);
	}

	public void setRight(Integer value) {
		this.set(RIGHT, value);
	}

	public Integer getTop() {
		return (Integer) this.get(TOP);
	}

	public void setTop(Integer value) {
		this.set(TOP, value);
	}

	public Integer getBottom() {
		return (Integer) this.get(BOTTOM);
	}

	public void setBottom(Integer value) {
		this.set(BOTTOM, value);
	}

	public Double getDbValue() {
		return (Double) this.get(DB_VALUE);
	}

	public void setDbValue(Double value) {
		this.set(DB_VALUE, value);
	}

	public void setDbValue(double value) {
		this.set(DB_VALUE, Double.valueOf(value));
	}

	public Integer getRGBValue() {
		return (Integer) this.get(RGB_VALUE);
	}

	public void setRGBValue(Integer value) {
		this.set(RGB_VALUE, value);
	}

}
