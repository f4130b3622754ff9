/*
 * Runs the system ping command once per request and reports its round-trip time. startPing checks
 * its input, adds the packet size and destination to the fixed arguments, and starts a PingThread
 * that reads ping's output through a small state machine. awaitResult waits on that thread's
 * monitor until the thread is finished. It then returns the parsed latency or throws, and clears
 * the thread so the next startPing is allowed. Calls must alternate: startPing, then awaitResult.
 */
package ch.dorlevan.ping;

import android.os.Build;

import ch.dorlevan.log.Logger;
import ch.dorlevan.util.ProcessUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * Runs the system ping command in a background thread and parses its latency.
 */
public final class Pinger {

	private Vector<String> pingArgs;
	private PingThread pingThread;
	private Logger listener;

	public Pinger() {
		this(null);
	}

	public Pinger(Logger listener) {
		this.pingArgs = null;
		this.listener = listener;
		this.pingArgs = new Vector<String>();
		this.pingArgs.add("ping");
		this.pingArgs.add("-n");
		// These three arguments stay fixed; startPing trims the vector back to them before adding
		// each ping's size and destination.
		this.pingArgs.add("-c 1");
	}

	/**
	 * Waits for the running ping to finish and returns its latency.
	 *
	 * @throws InterruptedException
	 * @throws IOException if ping could not be run
	 * @throws UnknownHostException if no latency was reported
	 */
	public synchronized int awaitResult() throws IOException, InterruptedException {
		final PingThread p = this.pingThread;
		synchronized (p) {
			// Loops because wait can return spuriously; finished is written under this same
			// monitor in run.
			while (!p.finished) {
				p.wait();
			}
		}

		Integer n = p.latency;
		// Null latency means no statistics section was read: a permission failure gives
		// IOException, and anything else, such as an unknown host, gives UnknownHostException.
		if (n == null) {
			if (!p.reachable) {
				this.pingThread = null;
				throw new IOException();
			}
			this.pingThread = null;
			throw new UnknownHostException();
		}
		this.pingThread = null;
		return n.intValue();
	}

	public synchronized void startPing(int packetSize, String destination) {
		if (destination == null || destination.length() == 0) {
			throw new IllegalArgumentException("Ping destination null");
		}

		if (Build.VERSION.SDK_INT < 14) {
			if (packetSize < 8 || packetSize > 64) {
				throw new IllegalArgumentException("Packet size not between [8 - 64] bytes");
			}
		} else {
			if (packetSize < 0 || packetSize > 65507) {
				throw new IllegalArgumentException("Packet size not between [0 - 65507] bytes");
			}
		}

		if (this.pingThread != null) {
			throw new IllegalStateException("Ping thread running");
		}
		this.pingArgs.setSize(3);
		this.pingArgs.add("-s " + packetSize);
		this.pingArgs.add(destination);

		this.pingThread = new PingThread();
		this.pingThread.start();
	}

	private final class PingThread extends Thread {

		private PingState state;
		Integer latency;
		boolean reachable;

		private boolean finished;

		private PingThread() {
			this.state = PingState.STARTED;
			latency = null;
			reachable = true;
			finished = false;
		}

		@Override
		public final void run() {
			Process pingProcess = null;
			BufferedReader output = null;
			try {
				pingProcess = Runtime.getRuntime().exec(pingArgs.toArray(new String[0]));
				output = new BufferedReader(new InputStreamReader(pingProcess.getInputStream()), 8192);

				// Example: after the header and statistics lines, "rtt min/avg/max/mdev =
				// 12.7/13.1/14.0/0.5 ms" yields the text between " = " and the first "/", which is
				// 12.7, truncated to 12.
				for (String response = output.readLine(); response != null; response = output.readLine()) {
					switch (state) {
					case STARTED:
						int index = response.indexOf("unknown host");
						if (index != -1) {
							state = PingState.FINISHED;
							break;
						}

						index = response.indexOf("PING ");
						if (index != -1 && response.indexOf(" bytes of data.") > 0) {
							state = PingState.HEADER_READ;
							break;
						}
						break;

					case HEADER_READ:
						index = response.indexOf(" ping statistics ---");
						if (index > 0) {
							state = PingState.STATS_READ;
							// -1 marks that the statistics section was reached; if no line with "
							// = " and "/" follows, awaitResult returns -1 instead of throwing.
							this.latency = -1;
						} 
						break;

					case STATS_READ:
						index = response.indexOf(" = ");
						if (index > 0) {
							final int revStart = index + 3;
							final int revEnd = response.indexOf("/", revStart);
							if (revEnd > 0) {
								this.latency = (int) Float.parseFloat(response.substring(revStart, revEnd));
								state = PingState.FINISHED;
							}
						}
						break;

					default:
						break;
					}
				}
				output.close();
				ProcessUtils.waitFor(pingProcess, 60000);
			} catch (IOException e) {
				final Throwable t = e.getCause();
				// A "Permission denied" cause sets reachable false so awaitResult throws
				// IOException; other failures are only logged.
				if (t != null && t.getMessage().equals("Permission denied")) {
					this.reachable = false;
				} else {
					if (listener != null) {
						listener.log("Ping failed: " + e);
					}
				}
			} finally {
				if (pingProcess != null) pingProcess.destroy();
			}

			// finished is set under the thread's monitor, so the waiter woken by notify resumes
			// only after this block ends and sees it true.
			synchronized (this) {
				this.notify();
				this.finished = true;
			}
		}
	}

	private enum PingState {
		STARTED, HEADER_READ, STATS_READ, FINISHED
	}
}
