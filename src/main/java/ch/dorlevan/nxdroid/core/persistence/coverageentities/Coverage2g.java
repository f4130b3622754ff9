package ch.dorlevan.nxdroid.core.persistence.coverageentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * One block of the 2g coverage gathered on this device, keyed by level and bounds: the sums of the old and new measurements with their position sums, and the day (newTime) the new ones started.
 */
public class Coverage2g extends Entity {

	@Column(primaryKey = true, name = "key", type = Column.Type.String)
	public static final Object KEY = new Object();

	@Column(name = "level", type = Column.Type.Integer)
	public static final Object LEVEL = new Object();

	@Column(name = "level_index", type = Column.Type.Integer)
	public static final Object LEVEL_INDEX = new Object();

	@Column(name = "left", type = Column.Type.Integer)
	public static final Object LEFT = new Object();

	@Column(name = "right", type = Column.Type.Integer)
	public static final Object RIGHT = new Object();

	@Column(name = "top", type = Column.Type.Integer)
	public static final Object TOP = new Object();

	@Column(name = "bottom", type = Column.Type.Integer)
	public static final Object BOTTOM = new Object();

	@Column(name = "new_time", type = Column.Type.Integer)
	public static final Object NEW_TIME = new Object();

	@Column(name = "num_coverage_old", type = Column.Type.Integer)
	public static final Object NUM_COVERAGE_OLD = new Object();

	@Column(name = "sum_coverage_old", type = Column.Type.Double)
	public static final Object SUM_COVERAGE_OLD = new Object();

	@Column(name = "latitude_sum_old", type = Column.Type.Double)
	public static final Object LATITUDE_SUM_OLD = new Object();

	@Column(name = "longitude_sum_old", type = Column.Type.Double)
	public static final Object LONGITUDE_SUM_OLD = new Object();

	@Column(name = "num_coverage_new", type = Column.Type.Integer)
	public static final Object NUM_COVERAGE_NEW = new Object();

	@Column(name = "sum_coverage_new", type = Column.Type.Double)
	public static final Object SUM_COVERAGE_NEW = new Object();

	@Column(name = "latitude_sum_new", type = Column.Type.Double)
	public static final Object LATITUDE_SUM_NEW = new Object();

	@Column(name = "longitude_sum_new", type = Column.Type.Double)
	public static final Object LONGITUDE_SUM_NEW = new Object();

	public String getKey() {
		return (String) this.get(KEY);
	}

	public void setKey(String value) {
		this.set(KEY, value);
	}

	public Integer getLevel() {
		return (Integer) this.get(LEVEL);
	}

	public void setLevel(Integer value) {
		this.set(LEVEL, value);
	}

	public Integer getLevelIndex() {
		return (Integer) this.get(LEVEL_INDEX);
	}

	public void setLevelIndex(Integer value) {
		this.set(LEVEL_INDEX, value);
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

	public Integer getNewTime() {
		return (Integer) this.get(NEW_TIME);
	}

	public void setNewTime(Integer value) {
		this.set(NEW_TIME, value);
	}

	public Integer getNumCoverageOld() {
		return (Integer) this.get(NUM_COVERAGE_OLD);
	}

	public void setNumCoverageOld(Integer value) {
		this.set(NUM_COVERAGE_OLD, value);
	}

	public Double getSumCoverageOld() {
		return (Double) this.get(SUM_COVERAGE_OLD);
	}

	public void setSumCoverageOld(Double value) {
		this.set(SUM_COVERAGE_OLD, value);
	}

	public void setSumCoverageOld(double value) {
		this.set(SUM_COVERAGE_OLD, Double.valueOf(value));
	}

	public Double getLatitudeSumOld() {
		return (Double) this.get(LATITUDE_SUM_OLD);
	}

	public void setLatitudeSumOld(Double value) {
		this.set(LATITUDE_SUM_OLD, value);
	}

	public void setLatitudeSumOld(double value) {
		this.set(LATITUDE_SUM_OLD, Double.valueOf(value));
	}

	public Double getLongitudeSumOld() {
		return (Double) this.get(LONGITUDE_SUM_OLD);
	}

	public void setLongitudeSumOld(Double value) {
		this.set(LONGITUDE_SUM_OLD, value);
	}

	public void setLongitudeSumOld(double value) {
		this.set(LONGITUDE_SUM_OLD, Double.valueOf(value));
	}

	public Integer getNumCoverageNew() {
		return (Integer) this.get(NUM_COVERAGE_NEW);
	}

	public void setNumCoverageNew(Integer value) {
		this.set(NUM_COVERAGE_NEW, value);
	}

	public Double getSumCoverageNew() {
		return (Double) this.get(SUM_COVERAGE_NEW);
	}

	public void setSumCoverageNew(Double value) {
		this.set(SUM_COVERAGE_NEW, value);
	}

	public void setSumCoverageNew(double value) {
		this.set(SUM_COVERAGE_NEW, Double.valueOf(value));
	}

	public Double getLatitudeSumNew() {
		return (Double) this.get(LATITUDE_SUM_NEW);
	}

	public void setLatitudeSumNew(Double value) {
		this.set(LATITUDE_SUM_NEW, value);
	}

	public void setLatitudeSumNew(double value) {
		this.set(LATITUDE_SUM_NEW, Double.valueOf(value));
	}

	public Double getLongitudeSumNew() {
		return (Double) this.get(LONGITUDE_SUM_NEW);
	}

	public void setLongitudeSumNew(Double value) {
		this.set(LONGITUDE_SUM_NEW, value);
	}

	public void setLongitudeSumNew(double value) {
		this.set(LONGITUDE_SUM_NEW, Double.valueOf(value));
	}

}
