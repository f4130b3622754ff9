package ch.dorlevan.nxdroid.core.jobs.tasks.impl.udp;

/**
 * Class which provides access to the udp native binaries.
 */
public class UdpJniBridge {

	/** The connection has been correctly ended. */
	public final static int kLPL_Ok = 0;
	/** An incorrect UdpClientConfiguration has been passed to the method. */
	public final static int kLPL_ERROR_InvalidConfiguration = -1;
	/**
	 * It is not possible to create the socket to send to the server.
	 */
	public final static int kLPL_ERROR_CantCreateSocket = -2;
	/** It is not possible to map the connectionId. */
	public final static int kLPL_ERROR_CantFindConnectionId = -3;
	/** The connection has been terminated. */
	public final static int kLPL_ERROR_TerminateConnectionIsCalled = -4;
	/**
	 * It is not possible call the select method to wait for data on the socket.
	 */
	public final static int kLPL_ERROR_SocketSelect = -5;
	/** It is not possible read the data. */
	public final static int kLPL_ERROR_ReadingData = -6;
	/** Incorrect header packet format. */
	public final static int kLPL_ERROR_IncorrectHeader = -7;
	/** Incorrect UDID on received packet. */
	public final static int kLPL_ERROR_IncorrectUDID = -8;
	/** No packets received. */
	public final static int kLPL_ERROR_NoPackets = -9;
	/** No correct packets received. */
	public final static int kLPL_ERROR_NoCorrectPackets = -10;

	/**
	 * Set once loading has been attempted; static, so one flag is shared by every caller in the
	 * process.
	 */
	private static boolean loaded = false;

	static {
		// Loads the library when the class is initialised, so the native methods below are bound
		// before any of them can be called.
		loadNativeLibrary();
	}

	/**
	 * This method ensures that the native library is loaded.
	 */
	public static void loadNativeLibrary() {
		// Additional calls are a no-op.
		if (loaded) {
			return;
		}
		// The flag is set before loading, so if System.loadLibrary throws, later calls still
		// return early and loading is not attempted again.
		loaded = true;
		System.loadLibrary("UdpClient");
	}

	/**
	 * Passes the Configuration to the native implementation.
	 * 
	 * @param pConfiguration
	 *            object of type UdpClientConfiguration
	 * @return connectionId
	 */
	public static native int Init(UdpClientConfiguration pConfiguration);

	/**
	 * Manages the connections.
	 * 
	 * @param connectionId
	 *            int with the connection id
	 * @param statistics
	 *            object of type UdpStatistics where the method will fill the
	 *            different statistics
	 * @return connectionID
	 */
	public static native int ManageConnections(int connectionId,
			UdpStatistics statistics);

	/**
	 * Call to stop current connections.
	 */
	public static native void TerminateConnection(int connectionId);

	/**
	 * Indicates the progress with the connection.
	 * 
	 * @return progress
	 */
	public static native float GetProgress(int connectionId);

	
	/**
	 * Returns the number of packets processed so far.
	 * 
	 * @return number of processed packets
	 */
	public static native int GetNumPacketsProcessed(int connectionId);

}
