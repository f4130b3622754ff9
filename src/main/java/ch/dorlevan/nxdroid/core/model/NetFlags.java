/*
 * Bit tests on a nullable integer flag set, where a null value always returns false.
 */
package ch.dorlevan.nxdroid.core.model;

public final class NetFlags 
{
	public static boolean hasFlagTwoNotTwentyBit(Integer flags)
	{
		// True only when the bit with value 2 is set and the bit with value 1048576 (bit 20) is
		// clear.
		if (flags != null && (flags & 2) != 0 //2 
				&& (flags & 1048576) == 0  //20 zéro 
				) 
			return true;
		else
			return false;
	}
	
	public static  boolean hasFlagFour(Integer flags)
	{
		
		if (flags != null && (flags & 4) != 0) //4
		{
			return true;
		}
		else return false;
	}
	
	public static  boolean hasFlagEight(Integer flags)
	{
		if (flags != null && (flags & 8) != 0) //8
		{
			return true;
		}
		else return false;
	}
}
