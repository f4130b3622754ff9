package ch.dorlevan.nxdroid.core.service.location;

import android.location.Location;
import android.telephony.CellLocation;

import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;

public interface LocationTracker {

	/**
	 * Implementations add elapsedSeconds to stationary, weak-signal and GPS-off counters, and use the flags to
	 * choose which providers run.
	 */
	void onTimeElapsed(long elapsedSeconds, boolean inStandby, boolean alwaysOn, boolean active, boolean passive);
	
	void stopIfNotNeeded(JobTrigger triggerType);

	void startIfAllowed(Client client, JobTrigger triggerType);

	void reset();

	void start();
	
	void stop();

	boolean isNetworkProviderEnabled();
	
	boolean isGpsProviderEnabled();

	Location getLastLocation();
	
	void clearLastLocation();
	
	CellLocation getCellLocation();

}
