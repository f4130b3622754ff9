package ch.dorlevan.util;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple SNTP client that computes the current time from an NTP server response.
 */
public final class SntpClient {

    /** Interface to SNTP */
    public SntpClient() {
    }

    /** Request time and return time result.
     * 
     * Contacts the NTP server using the SNTP algorithm,
     * obtains the current time and calculate
     * this device's clock offset from the server.
     * 
     * @param ntpHost a string representing the NTP server's hostname/IP address.
     * @return true if time request has been successful, otherwise returns false.
     */
    public boolean requestTime(String ntpHost) {
		DatagramSocket socket = null;
        try {
        	socket = new DatagramSocket();
        	// If the reply is lost, receive throws after one second. The catch then returns false
        	// and keeps ntpTime and responseTicks from the last success.
        	socket.setSoTimeout(1000);
            InetAddress address = InetAddress.getByName(ntpHost);
            byte[] buffer = new byte[48];
            // Port 123 is the NTP port and 48 bytes is the basic NTP packet. The first byte 0x1b
            // encodes leap indicator 0, version 3 and mode 3 (client). The same buffer receives
            // the reply.
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);

            // Create an NTP request packet
            buffer[0] = 0x1b; // = client request packet
            long requestTicks = System.currentTimeMillis();
            // The monotonic clock is paired with the wall-clock reading, so the measured length of
            // the exchange ignores wall-clock changes.
            long requestRealtime = SystemClock.elapsedRealtime();
            // Write the current TIME
            long requestTime = (requestTicks/1000)+2208988800L;
            // 2208988800 is the number of seconds between the NTP epoch (1900) and the Unix epoch
            // (1970).
            buffer[40] = (byte)(requestTime >> 24);
            buffer[41] = (byte)(requestTime >> 16);
            buffer[42] = (byte)(requestTime >> 8);
            buffer[43] = (byte)(requestTime >> 0);
            // Scales the millisecond part to units of 1/2^32 s. For example, 500 ms gives 500 *
            // 2^32 / 1000 = 0x80000000.
            long fraction = ((requestTicks-((requestTicks/1000)*1000))*0x100000000L)/1000;
            buffer[44] = (byte)(fraction >> 24);
            buffer[45] = (byte)(fraction >> 16);
            buffer[46] = (byte)(fraction >> 8);

            // Randomize the last byte of the transmit time stamp
            buffer[47] = (byte)(Math.random() * 255.0);
            socket.send(request);

            // Read the server's response
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseRealtime = SystemClock.elapsedRealtime();
            long responseTicks = requestTicks + (responseRealtime-requestRealtime);

            // Extract the outcome from the response buffer
            long originTime = readTimestamp(buffer, 24);//originateTimeStamp
            long receiveTime = readTimestamp(buffer, 32);//receiveTimeStamp
            long transmitTime = readTimestamp(buffer, 40);//transmitTimeStamp
            
            // Local response time corrected by the clock offset to the server
            ntpTime = responseTicks + (transmitTime-responseTicks+(receiveTime-originTime))/2;
            this.responseTicks = responseRealtime;
            // Local elapsed time minus the server's hold time. For example, 120 ms measured with 2
            // ms between server receive and transmit gives 118 ms.
            roundTripDelay = (responseRealtime-requestRealtime)-(transmitTime-receiveTime);
            
        }catch (Exception e) {
            return false;
        } finally {
        	if (socket != null) socket.close();
        }
        
        return true;
    }

    /**
     * Reads an unsigned 32 bit big endian number
     * from the given <code>offset</code> of the byte <code>array</code>.
     * 
     * @param buffer a {@link byte}<code>[]</code>.
     * @param offset an {@link int}.
     * @return an unsigned 32 bit number as long.
     */
    private static long readUint32(byte buffer[], int offset) {
    	int b0 = buffer[offset];
    	int b1 = buffer[offset+1];
    	int b2 = buffer[offset+2];
    	int b3 = buffer[offset+3];

    	// convert signed bytes to unsigned values
    	if ((b0 & 0x80) == 0x80){
    	// msb is 1
    		b0 = (b0 & 0x7F) + 128;
    	}
    	if ((b1 & 0x80) == 0x80){
    		b1 = (b1 & 0x7F) + 128;
    	}
    	if ((b2 & 0x80) == 0x80){
    		b2 = (b2 & 0x7F) + 128;
    	}
    	if ((b3 & 0x80) == 0x80){
    		b3 = (b3 & 0x7F) + 128;
    	}

    	// Each byte is now 0..255. For example, (byte)0xF0 = -16 becomes 112 + 128 = 240. The long
    	// casts keep b0 << 24 from overflowing int.
    	return  ((long) b0 << 24) + ((long) b1 << 16) + ((long) b2 << 8) + b3;
    }

    /**
     * Reads the NTP time stamp at the given <code>offset</code>
     * of the byte <code>array</code>.
     * 
     * @param buffer a {@link byte}<code>[]</code>.
     * @param offset an {@link int}.
     * @return time stamp converted to milliseconds since January 01, 1970.
     */
    private static long readTimestamp(byte buffer[], int offset) {
        // NTP timestamp;
    	long seconds = readUint32(buffer, offset);
        // fraction * 1000 stays below 2^42, so it fits in a long. A fraction of 0x80000000 gives
        // 500 ms.
        long fraction = readUint32(buffer, offset + 4);
        // Convert NTP timestamp to milliseconds.
        return ((seconds - 2208988800L) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    /**
     * The time computed from the NTP transaction.
     */
    long ntpTime;
    
    /**
     * The local elapsed realtime at which the NTP response was received.
     */
    long responseTicks;
    
    /**
     * The round trip time of the NTP transaction in milliseconds.
     */
    private long roundTripDelay;

}
