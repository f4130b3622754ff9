package ch.dorlevan.nxdroid.core.service.callstate;

/**
 * Three flags compared as a tuple by matches. The machine uses 5 and 6 in the first slot, 1, 3, 4
 * and 6 in the second, and 2 and 6 in the third.
 */
public final class CallStateFlags {
	public int callState;
	public int holdState;
	public int alertState;
	
	/**
	 * Initialize defaults.
	 */
	public CallStateFlags()
	{
		callState = 0;
		holdState = 0;
		alertState = 0;
	}
	
	/**
	 * Load values from sample into object.
	 * @param sample Signal sample.
	 */
	public final void loadFrom(SignalSampler sample)
	{
		// A value not listed leaves that flag unchanged, so an unknown code repeats the previous
		// flag. For example, an asuLevel of 3 keeps callState as it was. 0 and 7 both map to 0,
		// and 8 maps to 6 in every field.
		switch (sample.asuLevel)
		{
			case 0:
			case 7:
				callState = 0;
				break;
			case 5:
			case 6:
				callState = 5;
				break;
			case 8:
				callState = 6;
				break;
		}
		
		switch (sample.dbm)
		{
			case 0:
			case 7:
				holdState = 0;
				break;
			case 1:
				holdState = 1;
				break;
			case 3:
				holdState = 3;
				break;
			case 4:
				holdState = 4;
				break;
			case 8:
				holdState = 6;
				break;
		}
		
		switch (sample.level)
		{
			case 0:
			case 7:
				alertState = 0;
				break;
			case 2:
				alertState = 2;
				break;
			case 8:
				alertState = 6;
				break;
		}
	}
	
	/**
	 * Check if the current object matches the specified state.
	 * @param callState Active call state.
	 * @param holdState Hold state.
	 * @param alertState Alert state.
	 * @return True if the state matches.
	 */
	public final boolean matches(int callState, int holdState, int alertState)
	{
		return callState == this.callState && holdState == this.holdState && alertState == this.alertState;
	}
	
	/**
	 * Get string representation of object.
	 */
	@Override
	public final String toString()
	{
		return "Unknown";
	}
}
