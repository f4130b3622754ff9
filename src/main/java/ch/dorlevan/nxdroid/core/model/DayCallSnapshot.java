/*
 * Copies one call result into a flat snapshot and reduces the two call statuses to a single
 * success flag.
 */
package ch.dorlevan.nxdroid.core.model;

import ch.dorlevan.nxdroid.core.persistence.entities.DayCallResults;

public final class DayCallSnapshot {
	
	public Long initTimestamp;
	public Double latitude;
	public Double longitude;
	public Integer retDuration;
	public Boolean success;
	public CallDirection direction;
	
	public DayCallSnapshot(DayCallResults results) {
		initTimestamp = results.getInitTimestamp();
		latitude = results.getLatitude();
		longitude = results.getLongitude();
		retDuration = results.getRetDuration();
		
		// Success needs both the access status and the retainability status to be Ok. A failed or
		// null access status gives false whatever the retainability status is.
		if(results.getAccessStatus() == CallStatuses.AccessStatus.Ok) {
			if(results.getRetStatus() == CallStatuses.RetainabilityStatus.Ok) {
				success = true;
			} else {
				success = false;
			}
		} else {
			success = false;
		}
		
		direction = results.getDirection();
	}
}
