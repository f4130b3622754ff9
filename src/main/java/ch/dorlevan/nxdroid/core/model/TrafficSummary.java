/*
 * Holds one app's accumulated traffic, CPU, RAM and disk figures, built up from per-day
 * DayProcessTraffic records. The DayProcessTraffic constructor fills the identity fields and
 * resolves a display name through NxCore's package helper. It then zeroes the counters with
 * group() and passes its record to addTraffic. Later records for the same app can be summed in by
 * calling addTraffic again. Every field is public and mutable, the copy constructor duplicates a
 * snapshot field by field, and toString renders a multi-line dump.
 */
package ch.dorlevan.nxdroid.core.model;

import android.graphics.drawable.Drawable;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.entities.DayProcessTraffic;
import ch.dorlevan.nxdroid.core.service.traffic.cache2.UidTraffic;

/**
 * Summary of traffic for an app
 * 
 */
public final class TrafficSummary 
{
	/**
	 * Day id of the record that last set diskSpace. It stays 0 until a record with a day id
	 * arrives, and addTraffic compares against it to tell a newer day from an equal or older one.
	 */
	private int dayId = 0;
	
	/**
	 * The -1 and null defaults mark an instance whose identity has not been set, as the
	 * no-argument constructor leaves it.
	 */
	public int uid = -1;
	public String packageName = null;
	public String appName = null;
	public String versionName = null;
	public boolean firstInstallationNotified = false;
	
	/**
	 * These stay -1 until addTraffic first runs and recomputes them from the five per-network
	 * pairs. They are not refreshed when the per-network fields are edited directly.
	 */
	public long totalUpBytes = -1;
	public long totalDownBytes = -1;
	
	public UidTraffic sourceRecord = null;
	
	/**
	 * Per-network up and down byte sums; these ten fields are the only inputs to the totals.
	 */
	public long wifiUp = 0;
	public long wifiDown = 0;
	public long threeGUp = 0;
	public long threeGDown = 0;
	public long twoGUp = 0;
	public long twoGDown = 0;
	public long fourGUp = 0;
	public long fourGDown = 0;
	public long unknownUp = 0;
	public long unknownDown = 0;
	
	public int secondsForegroundWifi = 0;
	public int secondsForegroundCellular = 0;
	public long bytesUpForegroundWifi = 0;
	public long bytesDownForegroundWifi = 0;
	public long bytesUpForegroundCellular = 0;
	public long bytesDownForegroundCellular = 0;
	public long bytesUpBackgroundWifi = 0;
	public long bytesDownBackgroundWifi = 0;
	public long bytesUpBackgroundCellular = 0;
	public long bytesDownBackgroundCellular = 0;
	/**
	 * Kernel-side counters are copied and zeroed, but addTraffic does not add to them, so a
	 * summary built from DayProcessTraffic keeps them at 0 unless they are set elsewhere.
	 */
	public long kernelBytesUpForegroundCellular = 0;
	public long kernelBytesDownForegroundCellular = 0;
	public long kernelBytesUpBackgroundCellular = 0;
	public long kernelBytesDownBackgroundCellular = 0;
	public long kernelBytesUpForegroundWifi = 0;
	public long kernelBytesDownForegroundWifi = 0;
	public long kernelBytesUpBackgroundWifi = 0;
	public long kernelBytesDownBackgroundWifi = 0;
	
	/**
	 * Sums and counts are accumulated separately, so a per-sample figure is sum over count; for
	 * example, 12.5 over 5 samples gives 2.5. group() zeroes cpuPeak, but addTraffic does not
	 * update it.
	 */
	public long cpuUsageSampleCount = 0; 
	public long spareM = 0;
	public double cpuUsageSampleSum = 0.0;
	public double spareO = 0.0;
	public double cpuPeak = 0.0;
	public long cpuUsageMillis = 0;
	public long ramUsageSampleSum = 0;
	public long ramUsageSampleCount = 0;
	public long spareT = 0;
	public long spareU = 0;
	public long diskSpace = 0;
	
	public Drawable icon;
	
	/**
	 * Leaves every field at its initializer value, including both totals at -1.
	 */
	public TrafficSummary() 
	{
		
	}
	
	/**
	 * Sets identity only; the counters keep their defaults and the totals stay -1 until addTraffic
	 * runs.
	 */
	public TrafficSummary(int uid, String appName, String packageName)
	{
		this.uid = uid;
		this.appName = appName;
		this.packageName = packageName;
		this.icon = null;
	}
	
	/**
	 * Copies every field one by one. Icon and sourceRecord are assigned by reference, so both
	 * summaries share those objects.
	 */
	public TrafficSummary(TrafficSummary other)
	{
		this.dayId = other.dayId;
		this.uid = other.uid;
		this.packageName = other.packageName;
		this.appName = other.appName;
		this.icon = other.icon;
		this.versionName = other.versionName;
		this.firstInstallationNotified = other.firstInstallationNotified;
		this.totalUpBytes = other.totalUpBytes;
		this.totalDownBytes = other.totalDownBytes;
		this.sourceRecord = other.sourceRecord;
		this.wifiUp = other.wifiUp;
		this.wifiDown = other.wifiDown;
		this.threeGUp = other.threeGUp;
		this.threeGDown = other.threeGDown;
		this.twoGUp = other.twoGUp;
		this.twoGDown = other.twoGDown;
		this.fourGUp = other.fourGUp;
		this.fourGDown = other.fourGDown;
		this.unknownUp = other.unknownUp;
		this.unknownDown = other.unknownDown;
		this.secondsForegroundWifi = other.secondsForegroundWifi;
		this.secondsForegroundCellular = other.secondsForegroundCellular;
		this.bytesUpForegroundWifi = other.bytesUpForegroundWifi;
		this.bytesDownForegroundWifi = other.bytesDownForegroundWifi;
		this.bytesUpForegroundCellular = other.bytesUpForegroundCellular;
		this.bytesDownForegroundCellular = other.bytesDownForegroundCellular;
		this.bytesUpBackgroundWifi = other.bytesUpBackgroundWifi;
		this.bytesDownBackgroundWifi = other.bytesDownBackgroundWifi;
		this.bytesUpBackgroundCellular = other.bytesUpBackgroundCellular;
		this.bytesDownBackgroundCellular = other.bytesDownBackgroundCellular;
		this.kernelBytesUpForegroundCellular = other.kernelBytesUpForegroundCellular;
		this.kernelBytesDownForegroundCellular = other.kernelBytesDownForegroundCellular;
		this.kernelBytesUpForegroundWifi = other.kernelBytesUpForegroundWifi;
		this.kernelBytesDownForegroundWifi = other.kernelBytesDownForegroundWifi;
		this.kernelBytesUpBackgroundCellular = other.kernelBytesUpBackgroundCellular;
		this.kernelBytesDownBackgroundCellular = other.kernelBytesDownBackgroundCellular;
		this.kernelBytesUpBackgroundWifi = other.kernelBytesUpBackgroundWifi;
		this.kernelBytesDownBackgroundWifi = other.kernelBytesDownBackgroundWifi;
		this.cpuUsageSampleCount = other.cpuUsageSampleCount;
		this.spareM = other.spareM;
		this.cpuUsageSampleSum = other.cpuUsageSampleSum;
		this.spareO = other.spareO;
		this.cpuPeak = other.cpuPeak;
		this.cpuUsageMillis = other.cpuUsageMillis;
		this.ramUsageSampleSum = other.ramUsageSampleSum;
		this.ramUsageSampleCount = other.ramUsageSampleCount;
		this.spareT = other.spareT;
		this.spareU = other.spareU;
		this.diskSpace = other.diskSpace;
	}
	
	/**
	 * Builds a summary from one day record. If NxCore's services are null, the name lookup is
	 * skipped and the display name falls back to the package name.
	 */
	public TrafficSummary(DayProcessTraffic daySummary)
    {
        this.uid = daySummary.getUid();
        this.packageName = daySummary.getPackageName();
        // Falls back to the uid as text, so packageName is non-null afterwards; for example, uid
        // 10123 gives "10123".
        if (packageName == null)
        {
            this.packageName = Integer.toString(this.uid);
        }
        String clientName;
        if (NxCore.getInstance().services != null)
        {
            clientName = NxCore.getInstance().services.packageHelper.getNameForUid(this.uid);
        } else
            {
                clientName = null;
            }
            // An absent or empty looked-up name falls back to packageName, which cannot be null by
            // this point.
            if (clientName == null || clientName.isEmpty()) this.appName = this.packageName;
            else this.appName = clientName;

            this.versionName = daySummary.getVersionName();
            
            // A null value leaves the field at false.
            if(daySummary.getFirstInstallationNotified() != null)
            	this.firstInstallationNotified = daySummary.getFirstInstallationNotified();

            // Zeroes the counters before the record is added, so the first addTraffic starts every
            // sum from 0.
            group();
        
            this.addTraffic(daySummary);
    }
	
	/**
	 * Resets the per-network, foreground and background, kernel, CPU, RAM, spare and disk
	 * counters. Identity fields, dayId and the two totals keep their values.
	 */
	private void group()
	{
		this.twoGUp = this.twoGDown = this.threeGUp = this.threeGDown = this.fourGUp = this.fourGDown = this.unknownUp = this.unknownDown = this.wifiUp = this.wifiDown = 0;
		this.cpuUsageSampleCount = this.spareM = this.cpuUsageMillis = 0;
		this.cpuUsageSampleSum = this.spareO = this.cpuPeak = 0;
		this.ramUsageSampleSum = this.ramUsageSampleCount = 0;
        this.spareT = this.spareU = this.diskSpace = 0;
        this.bytesDownForegroundCellular = this.bytesUpForegroundCellular = this.bytesDownBackgroundCellular = this.bytesUpBackgroundCellular = 0;
        this.bytesDownForegroundWifi = this.bytesUpForegroundWifi = this.bytesDownBackgroundWifi = this.bytesUpBackgroundWifi = 0;
        this.kernelBytesUpBackgroundCellular = this.kernelBytesDownForegroundCellular = this.kernelBytesUpForegroundWifi = this.kernelBytesDownBackgroundCellular = this.kernelBytesUpBackgroundWifi = this.kernelBytesDownForegroundWifi = this.kernelBytesDownBackgroundWifi = this.kernelBytesUpForegroundCellular = 0;
        this.secondsForegroundCellular = this.secondsForegroundWifi = 0;
	}

	/**
	 * Sums the five download fields at call time. It matches totalDownBytes right after addTraffic
	 * and also reflects later direct edits to those fields.
	 */
	public long computeTotalDown()
	{
		return this.wifiDown + this.threeGDown + this.twoGDown + this.fourGDown + this.unknownDown;
	}
	
	/**
	 * Adds one day record into the running sums, counting each null getter as 0. Several records
	 * can be merged by repeated calls, and the totals are rebuilt at the end of every call.
	 */
	public void addTraffic(DayProcessTraffic daySummary)
	{
		this.twoGUp += (daySummary.get2gUp() != null) ? daySummary.get2gUp() : 0;
        this.twoGDown+=  (daySummary.get2gDown() != null) ? daySummary.get2gDown() : 0;
        this.threeGUp += (daySummary.get3gUp() != null) ? daySummary.get3gUp() : 0;
        this.threeGDown += (daySummary.get3gDown() != null) ? daySummary.get3gDown() : 0;
        this.fourGUp += (daySummary.get4gUp() != null) ? daySummary.get4gUp() : 0;
        this.fourGDown +=  (daySummary.get4gDown() != null) ? daySummary.get4gDown() : 0;
        this.unknownUp += (daySummary.getUnknownUp() != null) ? daySummary.getUnknownUp() : 0;
        this.unknownDown += (daySummary.getUnknownDown() != null) ? daySummary.getUnknownDown() : 0;
        this.wifiUp += (daySummary.getWifiUp() != null) ? daySummary.getWifiUp() : 0;
        this.wifiDown += (daySummary.getWifiDown() != null) ? daySummary.getWifiDown() : 0;
        
        this.cpuUsageSampleCount += (daySummary.getCpuUsageSampleCount() != null) ? daySummary.getCpuUsageSampleCount() : 0;
        this.cpuUsageSampleSum += (daySummary.getCpuUsageSampleSum() != null) ? daySummary.getCpuUsageSampleSum() : 0;
        this.cpuUsageMillis += (daySummary.getCpuUsageMillis() != null) ? daySummary.getCpuUsageMillis() : 0;
        
        this.ramUsageSampleSum += (daySummary.getRamUsageSampleSum() != null) ? daySummary.getRamUsageSampleSum() : 0;
        this.ramUsageSampleCount += (daySummary.getRamUsageSampleCount() != null) ? daySummary.getRamUsageSampleCount() : 0;
        
        // Disk space is taken as a snapshot rather than summed. For example, with dayId 5 and
        // diskSpace 100, a day-7 record with disk space 0 keeps 100 and moves dayId to 7, while a
        // day-7 record with 250 sets 250.
        if(daySummary.getDayId() != null && daySummary.getDayId() > this.dayId)
        {
        	// Newer day: keep the previous disk space unless a non-zero value is given
        	this.diskSpace = (daySummary.getDiskSpace() != null && daySummary.getDiskSpace() != 0) ? daySummary.getDiskSpace() : this.diskSpace;
        	this.dayId = daySummary.getDayId();
        }
        else if(daySummary.getDayId() != null)
        {
        	// For the same or an earlier day, disk space is replaced outright and becomes 0 when
        	// absent. dayId is set to the record's day even if it is smaller; for example, from
        	// day 5, a day-3 record with null disk space leaves diskSpace 0 and dayId 3. A null
        	// day id changes neither field.
        	this.diskSpace = (daySummary.getDiskSpace() != null) ? daySummary.getDiskSpace() : 0;
        	this.dayId = daySummary.getDayId();
        }
        
        // The foreground and background byte splits are summed here but do not feed the totals.
        this.bytesDownForegroundCellular += (daySummary.getBytesDownForegroundCellular() != null) ? daySummary.getBytesDownForegroundCellular() : 0;
        this.bytesUpForegroundCellular += (daySummary.getBytesUpForegroundCellular() != null) ? daySummary.getBytesUpForegroundCellular() : 0;
        this.bytesDownBackgroundCellular += (daySummary.getBytesDownBackgroundCellular() != null) ? daySummary.getBytesDownBackgroundCellular() : 0;
        this.bytesUpBackgroundCellular += (daySummary.getBytesUpBackgroundCellular() != null) ? daySummary.getBytesUpBackgroundCellular() : 0;
        
        this.secondsForegroundCellular += (daySummary.getSecondsForegroundCellular() != null) ? daySummary.getSecondsForegroundCellular() : 0;
        
        this.bytesDownForegroundWifi += (daySummary.getBytesDownForegroundWifi() != null) ? daySummary.getBytesDownForegroundWifi() : 0;
        this.bytesUpForegroundWifi += (daySummary.getBytesUpForegroundWifi() != null) ? daySummary.getBytesUpForegroundWifi() : 0;
        this.bytesDownBackgroundWifi += (daySummary.getBytesDownBackgroundWifi() != null) ? daySummary.getBytesDownBackgroundWifi() : 0;
        this.bytesUpBackgroundWifi += (daySummary.getBytesUpBackgroundWifi() != null) ? daySummary.getBytesUpBackgroundWifi() : 0;
        
        this.secondsForegroundWifi += (daySummary.getSecondsForegroundWifi() != null) ? daySummary.getSecondsForegroundWifi() : 0;
        
        
        // Compute totals
        this.totalUpBytes = this.wifiUp + this.threeGUp + this.twoGUp + this.fourGUp + this.unknownUp;
    	// The down total, like the up total above it, uses only the five per-network fields; for
    	// example, wifi 10, 3G 5, 2G 0, 4G 20 and unknown 1 give 36.
    	this.totalDownBytes = this.wifiDown + this.threeGDown + this.twoGDown + this.fourGDown + this.unknownDown;
	}
	
	@Override
	public String toString()
	{
		// Each pair prints down before up. Kernel and spare fields are left out, and the
		// background lines print "--" because no background seconds are kept. The %.2f values use
		// the default locale's decimal separator.
		return String.format("%s (%d, %s) version %s\n", this.packageName, this.uid, this.appName, this.versionName) + 
				String.format("Total(%d, %d) Wifi(%d, %d) 4G(%d, %d) 3G(%d, %d) 2G(%d, %d) Unknwon(%d, %d)\n", this.totalDownBytes, this.totalUpBytes, this.wifiDown, this.wifiUp, this.fourGDown,this.fourGUp, this.threeGDown,this.threeGUp, this.twoGDown,this.twoGUp, this.unknownDown,this.unknownUp) +
				String.format("Foreground Wifi(%d secs, Down %d, Up %d)\n", this.secondsForegroundWifi, this.bytesDownForegroundWifi, this.bytesUpForegroundWifi) +
				String.format("Background Wifi(-- secs, Down %d, Up %d)\n", this.bytesDownBackgroundWifi, this.bytesUpBackgroundWifi) +
				String.format("Foreground Cell(%d secs, Down %d, Up %d)\n", this.secondsForegroundCellular, this.bytesDownForegroundCellular, this.bytesUpForegroundCellular) +
				String.format("Background Cell(-- secs, Down %d, Up %d)\n", this.bytesDownBackgroundCellular, this.bytesUpBackgroundCellular) + 
				String.format("Cpu(%d/%.2f, %.2f peak, %d millis) Ram(%d/%d)\n", this.cpuUsageSampleCount, this.cpuUsageSampleSum, this.cpuPeak, this.cpuUsageMillis, this.ramUsageSampleCount, this.ramUsageSampleSum) +
				String.format("DiskSpace %d\n", this.diskSpace);
	}
}
