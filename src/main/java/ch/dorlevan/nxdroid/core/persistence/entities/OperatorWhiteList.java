package ch.dorlevan.nxdroid.core.persistence.entities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * An operator (MCC and MNC) that the server allows for an install, with its names.
 */
public class OperatorWhiteList extends Entity {

	@Column(primaryKey = true, name = "install_id", type = Column.Type.String)
	public static final Object INSTALL_ID = new Object();

	@Column(primaryKey = true, name = "mcc", type = Column.Type.Integer)
	public static final Object MCC = new Object();

	@Column(primaryKey = true, name = "mnc", type = Column.Type.Integer)
	public static final Object MNC = new Object();

	@Column(name = "operator_display_name", type = Column.Type.String)
	public static final Object OPERATOR_DISPLAY_NAME = new Object();

	@Column(name = "operator_full_name", type = Column.Type.String)
	public static final Object OPERATOR_FULL_NAME = new Object();

	@Column(name = "resource_id", type = Column.Type.Integer)
	public static final Object RESOURCE_ID = new Object();

	public String getInstallId() {
		return (String) this.get(INSTALL_ID);
	}

	public void setInstallId(String value) {
		this.set(INSTALL_ID, value);
	}

	public Integer getMcc() {
		return (Integer) this.get(MCC);
	}

	public void setMcc(Integer value) {
		this.set(MCC, value);
	}

	public Integer getMnc() {
		return (Integer) this.get(MNC);
	}

	public void setMnc(Integer value) {
		this.set(MNC, value);
	}

	public String getOperatorDisplayName() {
		return (String) this.get(OPERATOR_DISPLAY_NAME);
	}

	public void setOperatorDisplayName(String value) {
		this.set(OPERATOR_DISPLAY_NAME, value);
	}

	public String getOperatorFullName() {
		return (String) this.get(OPERATOR_FULL_NAME);
	}

	public void setOperatorFullName(String value) {
		this.set(OPERATOR_FULL_NAME, value);
	}

	public Integer getResourceId() {
		return (Integer) this.get(RESOURCE_ID);
	}

	public void setResourceId(Integer value) {
		this.set(RESOURCE_ID, value);
	}

}
