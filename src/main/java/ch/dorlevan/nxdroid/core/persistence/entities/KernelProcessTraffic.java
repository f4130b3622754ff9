package ch.dorlevan.nxdroid.core.persistence.entities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * The traffic of one app as the kernel counts it, split by foreground and background and by Wi-Fi and cellular.
 */
public class KernelProcessTraffic extends Entity {

	@Column(primaryKey = true, name = "key", type = Column.Type.String)
	public static final Object KEY = new Object();

	@Column(name = "uid", type = Column.Type.Integer)
	public static final Object UID = new Object();

	@Column(name = "package_name", type = Column.Type.String)
	public static final Object PACKAGE_NAME = new Object();

	@Column(name = "kernel_bytes_up_foreground_wifi", type = Column.Type.Long)
	public static final Object KERNEL_BYTES_UP_FOREGROUND_WIFI = new Object();

	@Column(name = "kernel_bytes_down_foreground_wifi", type = Column.Type.Long)
	public static final Object KERNEL_BYTES_DOWN_FOREGROUND_WIFI = new Object();

	@Column(name = "kernel_bytes_up_foreground_cellular", type = Column.Type.Long)
	public static final Object KERNEL_BYTES_UP_FOREGROUND_CELLULAR = new Object();

	@Column(name = "kernel_bytes_down_foreground_cellular", type = Column.Type.Long)
	public static final Object KERNEL_BYTES_DOWN_FOREGROUND_CELLULAR = new Object();

	@Column(name = "kernel_bytes_up_background_wifi", type = Column.Type.Long)
	public static final Object KERNEL_BYTES_UP_BACKGROUND_WIFI = new Object();

	@Column(name = "kernel_bytes_down_background_wifi", type = Column.Type.Long)
	public static final Object KERNEL_BYTES_DOWN_BACKGROUND_WIFI = new Object();

	@Column(name = "kernel_bytes_up_background_cellular", type = Column.Type.Long)
	public static final Object KERNEL_BYTES_UP_BACKGROUND_CELLULAR = new Object();

	@Column(name = "kernel_bytes_down_background_cellular", type = Column.Type.Long)
	public static final Object KERNEL_BYTES_DOWN_BACKGROUND_CELLULAR = new Object();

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

	public Long getKernelBytesUpForegroundWifi() {
		return (Long) this.get(KERNEL_BYTES_UP_FOREGROUND_WIFI);
	}

	public void setKernelBytesUpForegroundWifi(Long value) {
		this.set(KERNEL_BYTES_UP_FOREGROUND_WIFI, value);
	}

	public void setKernelBytesUpForegroundWifi(long value) {
		this.set(KERNEL_BYTES_UP_FOREGROUND_WIFI, Long.valueOf(value));
	}

	public Long getKernelBytesDownForegroundWifi() {
		return (Long) this.get(KERNEL_BYTES_DOWN_FOREGROUND_WIFI);
	}

	public void setKernelBytesDownForegroundWifi(Long value) {
		this.set(KERNEL_BYTES_DOWN_FOREGROUND_WIFI, value);
	}

	public void setKernelBytesDownForegroundWifi(long value) {
		this.set(KERNEL_BYTES_DOWN_FOREGROUND_WIFI, Long.valueOf(value));
	}

	public Long getKernelBytesUpForegroundCellular() {
		return (Long) this.get(KERNEL_BYTES_UP_FOREGROUND_CELLULAR);
	}

	public void setKernelBytesUpForegroundCellular(Long value) {
		this.set(KERNEL_BYTES_UP_FOREGROUND_CELLULAR, value);
	}

	public void setKernelBytesUpForegroundCellular(long value) {
		this.set(KERNEL_BYTES_UP_FOREGROUND_CELLULAR, Long.valueOf(value));
	}

	public Long getKernelBytesDownForegroundCellular() {
		return (Long) this.get(KERNEL_BYTES_DOWN_FOREGROUND_CELLULAR);
	}

	public void setKernelBytesDownForegroundCellular(Long value) {
		this.set(KERNEL_BYTES_DOWN_FOREGROUND_CELLULAR, value);
	}

	public void setKernelBytesDownForegroundCellular(long value) {
		this.set(KERNEL_BYTES_DOWN_FOREGROUND_CELLULAR, Long.valueOf(value));
	}

	public Long getKernelBytesUpBackgroundWifi() {
		return (Long) this.get(KERNEL_BYTES_UP_BACKGROUND_WIFI);
	}

	public void setKernelBytesUpBackgroundWifi(Long value) {
		this.set(KERNEL_BYTES_UP_BACKGROUND_WIFI, value);
	}

	public void setKernelBytesUpBackgroundWifi(long value) {
		this.set(KERNEL_BYTES_UP_BACKGROUND_WIFI, Long.valueOf(value));
	}

	public Long getKernelBytesDownBackgroundWifi() {
		return (Long) this.get(KERNEL_BYTES_DOWN_BACKGROUND_WIFI);
	}

	public void setKernelBytesDownBackgroundWifi(Long value) {
		this.set(KERNEL_BYTES_DOWN_BACKGROUND_WIFI, value);
	}

	public void setKernelBytesDownBackgroundWifi(long value) {
		this.set(KERNEL_BYTES_DOWN_BACKGROUND_WIFI, Long.valueOf(value));
	}

	public Long getKernelBytesUpBackgroundCellular() {
		return (Long) this.get(KERNEL_BYTES_UP_BACKGROUND_CELLULAR);
	}

	public void setKernelBytesUpBackgroundCellular(Long value) {
		this.set(KERNEL_BYTES_UP_BACKGROUND_CELLULAR, value);
	}

	public void setKernelBytesUpBackgroundCellular(long value) {
		this.set(KERNEL_BYTES_UP_BACKGROUND_CELLULAR, Long.valueOf(value));
	}

	public Long getKernelBytesDownBackgroundCellular() {
		return (Long) this.get(KERNEL_BYTES_DOWN_BACKGROUND_CELLULAR);
	}

	public void setKernelBytesDownBackgroundCellular(Long value) {
		this.set(KERNEL_BYTES_DOWN_BACKGROUND_CELLULAR, value);
	}

	public void setKernelBytesDownBackgroundCellular(long value) {
		this.set(KERNEL_BYTES_DOWN_BACKGROUND_CELLULAR, Long.valueOf(value));
	}

}
