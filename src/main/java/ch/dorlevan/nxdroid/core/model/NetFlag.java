/*
 * Tests whether the lowest bit of a nullable integer flag set is on, with null counting as off.
 */
package ch.dorlevan.nxdroid.core.model;

public final class NetFlag 
{
	public static boolean hasFlagOne(Integer flags)
	{
		if (flags != null && (flags & 1) != 0) 
		{
			return true;
		}
		else return false;
	}
}
