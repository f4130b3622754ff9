/*
 * Maps one stored traffic row per string key. Each row carries a timestamp, a uid and package
 * name, a bucket start, and total and current counts for cellular and Wi-Fi. Every accessor passes
 * its public marker straight to the inherited get or set with no conversion or checks.
 */
package ch.dorlevan.nxdroid.core.persistence.entities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class ProcessBucketTraffic extends Entity {
	/**
	 * The key column alone is the primary key. uid and bucket_start are not part of it, so rows
	 * that differ only in those values still clash if their key strings match.
	 */
	@Column(name = "key", type = Column.Type.String, primaryKey = true)
	public final static Object KEY = new Object();

	@Column(name = "timestamp", type = Column.Type.Long)
	public final static Object TIMESTAMP = new Object();
	
	/**
	 * uid and bucket_start share the index name index1 in their annotations, so renaming it on one
	 * of them changes which columns are grouped under that name.
	 */
	@Column(name = "uid", type = Column.Type.Integer, index = "index1")
	public final static Object UID = new Object();

	@Column(name = "package_name", type = Column.Type.String)
	public final static Object PACKAGE_NAME = new Object();
		
	@Column(name = "bucket_start", type = Column.Type.Long, index = "index1")
	public final static Object BUCKET_START = new Object();
	
	/**
	 * The traffic column names are camelCase while the other columns use underscores. The
	 * annotation's name attribute, not the constant, gives the column its name, so the two must
	 * not be assumed to match.
	 */
	@Column(name = "totalCellularTraffic", type = Column.Type.Long )
	public final static Object TOTAL_CELLULAR_TRAFFIC = new Object();
	
	@Column(name = "totalWifiTraffic", type = Column.Type.Long )
	public final static Object TOTAL_WIFI_TRAFFIC = new Object();
	
	@Column(name = "currentCellularTraffic", type = Column.Type.Long )
	public final static Object CURRENT_CELLULAR_TRAFFIC = new Object();
	
	@Column(name = "currentWifiTraffic", type = Column.Type.Long )
	public final static Object CURRENT_WIFI_TRAFFIC = new Object();
	
	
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
	
	public Long getBucketStart() {
		return (Long) this.get(BUCKET_START);
	}

	public void setBucketStart(Long value) {
		this.set(BUCKET_START, value);
	}
	
	public Long getTotalCellularTraffic() {
		return (Long) this.get(TOTAL_CELLULAR_TRAFFIC);
	}

	public void setTotalCellularTraffic(Long value) {
		this.set(TOTAL_CELLULAR_TRAFFIC, value);
	}
	
	public Long getTotalWifiTraffic() {
		return (Long) this.get(TOTAL_WIFI_TRAFFIC);
	}

	public void setTotalWifiTraffic(Long value) {
		this.set(TOTAL_WIFI_TRAFFIC, value);
	}	
	
	public Long getCurrentCellularTraffic() {
		return (Long) this.get(CURRENT_CELLULAR_TRAFFIC);
	}

	public void setCurrentCellularTraffic(Long value) {
		this.set(CURRENT_CELLULAR_TRAFFIC, value);
	}	
	
	public Long getCurrentWifiTraffic() {
		return (Long) this.get(CURRENT_WIFI_TRAFFIC);
	}

	public void setCurrentWifiTraffic(Long value) {
		this.set(CURRENT_WIFI_TRAFFIC, value);
	}	
}
