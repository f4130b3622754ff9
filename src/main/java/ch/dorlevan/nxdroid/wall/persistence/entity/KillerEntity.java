package ch.dorlevan.nxdroid.wall.persistence.entity;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Package name of a known task killer app, one row per package.
 */
public class KillerEntity extends Entity {

	@Column(primaryKey = true, name = "package_name", type = Column.Type.String)
	public static final Object PACKAGE_NAME = new Object();

	public String getPackageName() {
		return (String) get(PACKAGE_NAME);
	}

	public void setPackageName(String packageName) {
		set(PACKAGE_NAME, packageName);
	}

}
