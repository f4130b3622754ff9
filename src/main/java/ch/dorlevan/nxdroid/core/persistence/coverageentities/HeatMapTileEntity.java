package ch.dorlevan.nxdroid.core.persistence.coverageentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * A heat map tile that was loaded (or failed to load) from the server, keyed by "x.y.zoom", with the time it was fetched.
 */
public class HeatMapTileEntity extends Entity {

	@Column(primaryKey = true, name = "key", type = Column.Type.String)
	public static final Object KEY = new Object();

	@Column(name = "timestamp", type = Column.Type.Long)
	public static final Object TIMESTAMP = new Object();

	@Column(name = "failed_loading", type = Column.Type.Boolean)
	public static final Object FAILED_LOADING = new Object();

	public String getKey() {
		return (String) this.get(KEY);
	}

	public void setKey(String value) {
		this.set(KEY, value);
	}

	public Long getTimestamp() {
		return (Long) this.get(TIMESTAMP);
	}

	public void setTimestamp(Long value) {
		this.set(TIMESTAMP, value);
	}

	public void setTimestamp(long value) {
		this.set(TIMESTAMP, Long.valueOf(value));
	}

	public Boolean getFailedLoading() {
		return (Boolean) this.get(FAILED_LOADING);
	}

	public void setFailedLoading(Boolean value) {
		this.set(FAILED_LOADING, value);
	}

}
