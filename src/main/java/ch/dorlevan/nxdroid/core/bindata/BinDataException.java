package ch.dorlevan.nxdroid.core.bindata;

public final class BinDataException extends Exception
{
	/**
	 * Constructor with description message
	 * 
	 * @param message
	 */
	public BinDataException(String message)
	{
		super(message);
	}
}
