package ch.dorlevan.nxdroid.core.model;

import java.util.List;

import ch.dorlevan.nxdroid.core.net.JobInfo;
import ch.dorlevan.nxdroid.core.net.OperatorInfo;

/**
 * Boxed fields are null when unset. connectionTypeCode is primitive, so unset means 0, which
 * ConnectionType.fromCode reads as Automatic.
 */
public final class ConfigSettings {
	public Boolean wifiEnabled;
	public Boolean voiceEnabled;
	public Boolean smsEnabled;
	public Boolean ftpEnabled;
	public Boolean httpEnabled;
	public Boolean pingEnabled;
	
	public int connectionTypeCode;
	
	public String apnName;
	public String apnUser;
	public Integer port;
	
	public Integer retryDelay;
	public Integer timeoutSeconds;
	public Integer maxRetries;
	public Integer pollIntervalSeconds;
	
	public Integer batchSize;
	public Integer sampleSize;
	public Integer bufferSize;
	
	public Integer pingTimeout;
	public Integer httpTimeout;
	public Integer ftpTimeout;
	public Integer udpTimeout;
	public Integer videoTimeout;
	public Integer smsTimeout;
	
	public Boolean roamingAllowed;
	
	public Boolean gprsEnabled;
	
	public List<JobInfo> cellSamples;
	
	public List<OperatorInfo> events;
}
