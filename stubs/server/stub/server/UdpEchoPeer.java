// Stand-in for the measurement server (which dispatches test jobs to devices and is not rebuilt): the UDP peer of the
// app's UDP test job, which sends every datagram it receives back to its sender unchanged.
package stub.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public final class UdpEchoPeer {
	private final DatagramSocket socket;
	private final Thread thread;
	private volatile boolean running = true;
	private long received;
	private long bytes;

	/** Binds 127.0.0.1 at the given port (0 = a free port) and starts echoing. */
	public UdpEchoPeer(int port) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				echo();
			}
		}, "udp-echo-" + socket.getLocalPort());
		thread.setDaemon(true);
		thread.start();
	}

	private void echo() {
		byte[] buffer = new byte[65535];
		while (running) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
				synchronized (this) {
					received++;
					bytes += packet.getLength();
				}
				socket.send(new DatagramPacket(packet.getData(), packet.getOffset(), packet.getLength(), packet.getSocketAddress()));
			} catch (SocketException e) {
				if (!running) {
					return;
				}
			} catch (IOException e) {
				// a datagram that can't be sent back is dropped, as on a real network
			}
		}
	}

	public int port() {
		return socket.getLocalPort();
	}

	public String host() {
		return socket.getLocalAddress().getHostAddress();
	}

	/** Datagrams received (each one was sent back). */
	public synchronized long received() {
		return received;
	}

	public synchronized long receivedBytes() {
		return bytes;
	}

	public void close() {
		running = false;
		socket.close();
		try {
			thread.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
