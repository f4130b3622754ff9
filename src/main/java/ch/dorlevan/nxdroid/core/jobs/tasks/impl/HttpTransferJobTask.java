/*
 * Measures HTTP throughput over several parallel connections, one worker thread per host in the
 * spec. The first timer tick in handleTimeout starts the workers. Each worker validates its URL,
 * connects with GET for download or a chunked PUT for upload, and posts a ConnectDone message and
 * later a TransferDone message. onAbort handles those messages: it counts connections and moves
 * state from CONNECTING to TRANSFERRING once minimumConnections have succeeded. Workers add bytes
 * to shared atomic counters only while TRANSFERRING, and every tick drains them into a sample and
 * a sliding-window sustained figure. The synchronized endTransfer runs at most once: it stops the
 * workers, completes the ListParams result and routes a snapshot of it.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.impl;

import android.os.SystemClock;

import ch.dorlevan.nxdroid.core.jobs.JobExecutorAgent;
import ch.dorlevan.nxdroid.core.jobs.JobTask;
import ch.dorlevan.nxdroid.core.jobs.base.Message;
import ch.dorlevan.nxdroid.core.jobs.specs.HttpSpec;
import ch.dorlevan.nxdroid.core.jobs.tasks.base.TaskConfig;
import ch.dorlevan.nxdroid.core.jobs.tasks.base.range.Extent;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.ListParams;
import ch.dorlevan.nxdroid.core.model.NetDirection;
import ch.dorlevan.nxdroid.core.model.TaskStatus;
import ch.dorlevan.util.Strings;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class HttpTransferJobTask extends JobTask {
	/**
	 * Time of the latest handleTimeout tick; endTransfer uses the time since then as the duration
	 * of the last sample.
	 */
	private long lastUpdate = SystemClock.elapsedRealtime();

	/**
	 * True until the first handleTimeout launches the workers, so the later ticks only take
	 * samples.
	 */
	private boolean started = true;
	
	/**
	 * Wrapper threads that actually run the workers; endTransfer interrupts them, and their count
	 * is the number of hosts launched in the connection-sufficiency checks.
	 */
	private List<Thread> threads = new ArrayList<Thread>();
	/**
	 * The worker objects themselves, kept so endTransfer can disconnect their live connections.
	 */
	private List<IndividualTransfer> transfers = new ArrayList<IndividualTransfer>();
	private int failedCount = 0, okCount = 0, abortedCount = 0;

	/**
	 * Largest window sum seen in handleTimeout; endTransfer may add the bytes still pending before
	 * storing it.
	 */
	private long sustainedTraffic = 0;
	/**
	 * elapsedRealtime at which the phase switched to TRANSFERRING; the duration set on
	 * TransferDone is measured from it.
	 */
	private long transferStart = 0;
	/**
	 * Last fraction posted as an Extent; only increases of 0.02 or more are posted again unless
	 * forced.
	 */
	private float progress = 0f;
	
	ListParams result = new ListParams();

	/**
	 * Bytes counted by workers since the last sample. Both handleTimeout and endTransfer drain it
	 * with getAndSet(0), so a byte that is counted lands in exactly one sample.
	 */
	AtomicLong pendingBytes = new AtomicLong(0);
	
	/**
	 * Per-slot byte rates of the sustained window, one slot per unit of sustainedWindow, allocated
	 * on the first sampling tick.
	 */
	private int[] slotBytes;

	/**
	 * Set at the end of endTransfer so later calls (timeouts, flags, further messages) return at
	 * once.
	 */
	private boolean ended = false;
	
	/**
	 * Volatile because worker threads read it to decide whether their bytes count toward the
	 * totals.
	 */
	volatile State state = State.CONNECTING;
	AtomicLong totalBytes = new AtomicLong(0);
	
	public HttpTransferJobTask(JobExecutorAgent jobService) {
		super(jobService);
	}
	
	/**
	 * Empty or negative samples are not routed.
	 */
	private void reportSample(int time, long bytes) {
		if (bytes <= 0) return;
		HttpSpec currSpec = (HttpSpec)spec;
		route(new TaskConfig(bytes, currSpec.transport, time));
	}
	
	/**
	 * Size-based transfers compute progress from bytes read; timed transfers compute it from
	 * wall-clock time. forceUpdate skips the 0.02 step check.
	 */
	private void reportProgress(long read, long total, boolean forceUpdate) {
		HttpSpec currSpec = (HttpSpec)spec;
		float progress;
		if (currSpec.transferTimeSeconds == null || currSpec.transferTimeSeconds == 0) {
			if (total > 0) {
				progress = Float.valueOf(read) / Float.valueOf(total);
			} else {
				//unknown total size
				progress = 0;
			}
		} else {
			//timed transfer
			if (result.initTimestamp != null) {
				// Elapsed time since launch divided by the spec duration. A transferTimeSeconds of 10 gives 10000 ms,
				// so 2500 ms elapsed is 0.25. Connection time is included.
				progress = Float.valueOf((int) (System.currentTimeMillis() - result.initTimestamp)) / Float.valueOf(currSpec.transferTimeSeconds * 1000);
			} else {
				progress = 0;
			}
		}
		
		if (progress > 1) progress = 1f;
		// With 0.10 posted last, 0.115 is not posted and 0.12 is; a lower value is never posted
		// unless forced.
		if (progress - this.progress >= 0.02f || forceUpdate) {
			postMessage(new Extent(progress));
			this.progress = progress;
		}
	}
	
	/**
	 * State is set to END before interrupting and disconnecting, so workers stop counting bytes
	 * and their resulting exceptions are not reported as failures.
	 */
	private synchronized void endTransfer(TaskStatus status) {
		if (ended) return;
		state = State.END;
		for (Thread thread: threads) {
			thread.interrupt();
		}
		for (IndividualTransfer transfer: transfers) {
			transfer.abortConnection();
		}
		
		HttpSpec currSpec = (HttpSpec)spec;
		result.setSpec(spec);
		// initTimestamp is still null when the task ends before its first tick, so it is set to
		// now and the access time comes out near zero.
		if (result.initTimestamp == null) {
			result.setInitTimestamp(System.currentTimeMillis());
		}
		// If the connect phase never finished, this end belongs to it: status goes to accessStatus and
		// the time since initTimestamp to accessTime. Otherwise the transfer phase is closed and its
		// duration excludes the connect delay; initTimestamp t, accessTime 300 and end at t+5300 give
		// transferTime 5000.
		if (result.accessTime == null) {
			result.setAccessStatus(status);
			result.setAccessTime((int) (System.currentTimeMillis() - result.initTimestamp));
		} else if (result.transferTime == null) {
			result.setTransferStatus(status);
			result.setTransferTime((int) (System.currentTimeMillis() - result.initTimestamp - result.accessTime));
		}
		result.setTransferSize(totalBytes.get());
		Integer restricted = currSpec.sustainedWindow;
		if (restricted != null) {
			// For a transfer shorter than sustainedWindow * 1000, the measured duration becomes the
			// limit and the bytes still pending are added on top.
			if (result.transferTime != null && result.transferTime < restricted * 1000) {
				result.setWindowSize(result.transferTime);
				sustainedTraffic += pendingBytes.get();
			} else {
				result.setWindowSize(restricted * 1000);
			}
		}
		if (currSpec.sustainedWindow != null) {
			result.setTransferBytesWindow(sustainedTraffic);
		}

		ended = true;
		
		// Flushes the bytes counted since the last tick as a final sample.
		reportSample((int) (SystemClock.elapsedRealtime() - lastUpdate), pendingBytes.getAndSet(0));

		route(result.snapshot());
		log("--- HTTP END ---");
		log("--- Connection status: " + result.accessStatus);
		log("--- Connection delay: " + result.accessTime);
		log("--- Successful connections: " + result.activeStreams);
		
		log("--- Transfer status: " + result.transferStatus);
		log("--- Transfer duration: " + result.transferTime);
		
		log("--- Sustained traffic: " + result.transferBytesWindow);
		log("--- Total transfer size: " + result.transferSize);
	}
	
	private void log(String message) {
		logger.log("[#HttpTransferJobTask]: " + message);
	}
	
	private void logException(String message, Exception e) {
		logger.logException("[#HttpTransferJobTask]: " + message, e);
	}
	
	@Override
	public final void onStart() {
	}
	
	/**
	 * Activation is treated as a timeout and ends the measurement.
	 */
	@Override
	public final void onActivate() {
		endTransfer(TaskStatus.Timeout);
	}
	
	/**
	 * Runs one connection. It is started through a wrapper Thread, which is the current thread
	 * inside run, so interrupting the wrapper is what checkInterrupted sees.
	 */
	private final class IndividualTransfer extends Thread {
		
		/**
		 * Volatile because abortConnection reads it from the thread that calls endTransfer.
		 */
		private volatile HttpURLConnection connection;

		private final String urlText;
		private URL url; 

		/**
		 * The same array is passed to every worker; uploads send it and downloads read into it.
		 */
		private byte[] buffer;
		private final NetDirection dir;
		private final Integer timeMillis;

		private final OkHttpClient client;
		
		private Long size;
		
		private InputStream is;
		private OutputStream os;
		
		/**
		 * True when the spec is not streaming; it enables the http-only check and the timed DNS
		 * lookup in prepareUrl.
		 */
		private boolean resolveDns;

		private final int index;

		public IndividualTransfer(int index, String url, Long size,
				Integer timeSeconds, NetDirection dir, byte[] buffer, boolean resolveDns) {
			this.index = index;
			this.urlText = url;
			this.buffer = buffer;
			this.dir = dir;
			this.resolveDns = resolveDns;
			if (timeSeconds != null && timeSeconds > 0) {
				// Stored in milliseconds: 10 seconds becomes 10000. A timed transfer
				// drops the size from the spec, though connect() may still set one from the
				// content length.
				this.timeMillis = timeSeconds * 1000;
			} else {
				this.size = size;
				this.timeMillis = null;
			}
			
			client = new OkHttpClient();
			// A value of 0 disables OkHttp's write and read timeouts, so a transfer is limited
			// only by its size, its timer or endTransfer.
			client.setWriteTimeout(0, TimeUnit.MINUTES);
			client.setReadTimeout(0, TimeUnit.MINUTES);
		}
		
		/**
		 * Rebuilds the URL through the multi-argument URI constructor, which quotes illegal
		 * characters, and then toASCIIString; a space in the path becomes %20. Every failure path
		 * posts a failed ConnectDone and returns false.
		 */
		private boolean prepareUrl() {
			url = null;
			try {
				//try parsing URL to make sure encoding is correct
				URL url = new URL(urlText);
				URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                final String asciiUrlText = uri.toASCIIString();
                final URL asciiUrl = new URL(asciiUrlText);

                this.url = asciiUrl;
			} catch (Exception e) {
                postMessage(new ConnectDone(TaskStatus.UnknownError, null, urlText, index));
				logException("Exception when obtaining the URL in the individual transfer (" + index + ") ", e);
				return false;
			}
			// The lookup is only timed and logged; the connection resolves the host again on its
			// own.
			if (resolveDns) {
				//check url whether it is real url
				try {
					//check url protocol
					if (!url.getProtocol().equalsIgnoreCase("http")) {
						throw new IllegalArgumentException("Url must use http protocol");
					}
					long afterDns, beforeDns;
		            beforeDns = System.nanoTime();
		            InetAddress[] ips = InetAddress.getAllByName(url.getHost());
					afterDns = System.nanoTime();
		            long dnsDelay = (afterDns - beforeDns) / 1000000L; 
		            if (ips.length > 0) {
		            	InetAddress ip = ips[0];
		            	log("DNS resolved to " + ip.getHostAddress());
		            	log("DNS delay: " + dnsDelay + " ms");
		            }
		            // The lookup can block, so an interrupt raised by endTransfer in the meantime
		            // is noticed here before connecting.
		            checkInterrupted();
				} catch (InterruptedException e) {
					postMessage(new ConnectDone(TaskStatus.UnknownError, null, urlText, index));
					log("Individual transfer (" + index + ") was interrupted (prepare)");
                    return false;
				} catch (Exception e) {
                    postMessage(new ConnectDone(TaskStatus.UnknownError, null, urlText, index));
					logException("Exception when resolving DNS in the individual transfer (" + index + ") ", e);
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Posts exactly one ConnectDone on each path. For downloads the reported delay also covers
		 * waiting for the response headers.
		 */
		private boolean connect() {
			long startTime = 0;
			int accessDelay = 0;
			startTime = SystemClock.elapsedRealtime();
			try {
				connection = new OkUrlFactory(client).open(url);
				connection.setUseCaches(false);
				connection.setRequestProperty("connection", "close");
				if (dir == NetDirection.Down) {
					connection.setDoInput(true);
					connection.setDoOutput(false);
					connection.setRequestMethod("GET");
				} else {
					connection.setDoInput(false);
					connection.setDoOutput(true);
					connection.setRequestMethod("PUT");
					connection.setRequestProperty("content-type", "application/zip");
                    // Chunks match the buffer length, so each write of the loop in run fits one
                    // chunk.
                    connection.setChunkedStreamingMode(buffer.length);
                }
				connection.connect();
				long connectionRtt = SystemClock.elapsedRealtime() - startTime;
				log("IndividualHttpTransfer " + index + ": Connected to " + url.toString()); 
				log("IndividualHttpTransfer " + index + ": Rtt delay: " + connectionRtt + " ms");
	            checkInterrupted();
				if (dir == NetDirection.Down) {
					// For downloads the status is read here, before the transfer; a non-200 code
					// goes to the generic handler and becomes a failed ConnectDone.
					int responseCode = connection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						int contentLength = connection.getContentLength();
						// A positive Content-Length replaces the spec size, including for a timed
						// transfer, where it caps the loop at the file length.
						if (contentLength > 0){
	            			this.size = Long.valueOf(contentLength);
	            		} else if (size != null && size > 0) {
	            			log("Individual transfer " + index + ": File size is not higher enough for accomplishing task specification.");
	            		}
		            	is = connection.getInputStream();
					} else {
						throw new Exception("Response code: "+responseCode);
					}
				} else {
					os = connection.getOutputStream();
				}
				accessDelay = (int) (SystemClock.elapsedRealtime() - startTime);
				String successMsg = "Individual transfer " + index + ": Access delay:" + accessDelay + " ms";
				route(new StringMessage(successMsg));
				log(successMsg);
				log("Individual transfer " + index + ": Connection Success");
                postMessage(new ConnectDone(TaskStatus.Ok, accessDelay, urlText, index));
				return true;
			} catch (InterruptedException e) {
                postMessage(new ConnectDone(TaskStatus.UnknownError, null, urlText, index));
				log("Individual transfer (" + index + ") was interrupted (connect)");
				return false;
			} catch (Exception e) {
                postMessage(new ConnectDone(TaskStatus.UnknownError, null, urlText, index));
				logException("Exception when connecting to the URL in the IndividualHttpTransfer (" + index + ") ", e);
				return false;
			}
		}
		
		/**
		 * Run from the finally block in run, whatever the outcome; close failures are ignored.
		 */
		private void closeStreams() {
			if (connection != null) {
				connection.disconnect();
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						//supress
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						//supress
					}
				}
			}
		}
		
		private void abortConnection() {
			// Read once into a local so the null check and the disconnect use the same connection.
			HttpURLConnection current = connection;
			if (current != null) {
				current.disconnect();
			}
		}
		
		private void checkInterrupted() throws InterruptedException {
			if (Thread.currentThread().isInterrupted()) throw new InterruptedException("IndividualHttpTransfer (" + index + ") was interrupted");
		}
		
		@Override
		public final void run() {
			try {
                int readSize = 0;
                if (!prepareUrl()) return;
                if (!connect()) return;
                //start the transfer
                final long startTime = SystemClock.elapsedRealtime();
                log("IndividualHttpTransfer " + index + ": Transfer start");

                try {
                    // without a known size the transfer runs until the stream ends or the time is up
                    long sizeLeft = size == null || size == 0 ? Long.MAX_VALUE : size;
                    // A total of 0 keeps reportProgress at 0 for an unknown size.
                    long totalSize = size != null ? size : 0;
                    while (sizeLeft > 0) {
                        checkInterrupted();
                        int shareSize = (int) Math.min(sizeLeft, buffer.length);
                        if (dir == NetDirection.Up) {
                            os.write(buffer, 0, shareSize);
                            os.flush();
                        } else {
                            // A read of -1 means the server closed the body, which ends the loop
                            // before sizeLeft reaches 0.
                            shareSize = is.read(buffer, 0, shareSize);
                            if (shareSize==-1){
                                break;
                            }
                        }
                        if (shareSize >= 0) {
                            sizeLeft -= shareSize;
                            readSize += shareSize;
                            if (timeMillis == null) {
                                reportProgress(readSize, totalSize, false);
                            }
                            // Bytes moved while other connections are still being awaited go into
                            // readSize but never into the shared totals.
                            if (state == HttpTransferJobTask.State.TRANSFERRING) {
                                pendingBytes.addAndGet(shareSize);
                                totalBytes.addAndGet(shareSize);
                            }
                        }
                        if (timeMillis != null) {
                            //time has gone enough
                            if (SystemClock.elapsedRealtime() - timeMillis >= startTime) {
                                break;
                            }
                        }
                    }
                    // An upload succeeds only if the server answers 200 after the body; any other
                    // code becomes a failed TransferDone.
                    if (dir == NetDirection.Up) {
                        int responseCode = connection.getResponseCode();
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            throw new Exception();
                        }
                    }
                    postMessage(new TransferDone(TaskStatus.Ok, (int) (SystemClock.elapsedRealtime() - startTime), urlText, index));
                    log("IndividualHttpTransfer " + index + ": Transfer end");
                } catch (InterruptedException ignored) {
                    log("Individual transfer (" + index + ") was interrupted (transfer)");
                    postMessage(new TransferDone(TaskStatus.UnknownError, (int) (SystemClock.elapsedRealtime() - startTime), urlText, index));
                } catch (Exception e) {
                    // After END the exception comes from endTransfer disconnecting, so it is
                    // dropped without a message.
                    if (!state.equals(HttpTransferJobTask.State.END)) {
                        logException("Exception found in IndividualHttpTransfer (" + index + ") ", e);
                        postMessage(new TransferDone(TaskStatus.UnknownError, (int) (SystemClock.elapsedRealtime() - startTime), urlText, index));
                    }
                }
			} catch (Exception e) {
				logException("IndividualHttpTransfer id=("+index+"), Exception was thrown ", e);
			} finally {
				closeStreams();
			}
		}
	}
	
	@Override
	public final void handleTimeout(int time) {
		lastUpdate = SystemClock.elapsedRealtime();
		final HttpSpec currSpec = (HttpSpec)spec;
		if (started) {
			log("--- HTTP START ---");
			
			NetDirection dir = NetDirection.Down;
			// Payload of random letters: nextInt('Z' - 'A') returns 0 to 24, so each byte is 'A'
			// through 'Y'.
			byte[] buffer = new byte[8192];
			Random random = new Random();
			for (int i = 0; i < buffer.length; i++){
				buffer[i] = (byte) ('A' + random.nextInt('Z' - 'A'));
			}
			
			// Set before the threads start, so the access and transfer times include connection
			// setup.
			result.setInitTimestamp(System.currentTimeMillis());
			
			log(Strings.format("Launching %d threads", currSpec.hosts.length));
			int id = 0;
			for (String url: currSpec.hosts) {
				// Worker ids start at 1; DNS checking is enabled when the spec is not streaming.
				IndividualTransfer transfer = new IndividualTransfer(++id, url, currSpec.fileSize, currSpec.transferTimeSeconds, currSpec.transport, buffer, !currSpec.streaming);
				transfers.add(transfer);
				Thread thread = new Thread(transfer);
				threads.add(thread);
				thread.start();
			}

			started = false;
		}

		// No samples are taken while connecting or after END.
		if (state == State.TRANSFERRING) {
			long currentSample = pendingBytes.getAndSet(0);
			reportSample(time, currentSample);
			// Timed transfers get their progress from the ticks here, because workers report
			// progress only for size-based transfers.
			if (currSpec.transferTimeSeconds != null) {
				reportProgress(0, 0, false);
			}
			
			//update sustained traffic
            int limit = currSpec.sustainedWindow != null ? currSpec.sustainedWindow : 0;
			// Sliding window: with limit 5, slots [a,b,c,d,e], time 2 and 5000 bytes, the rate is
			// 2500. The slots shift to [c,d,e,2500,2500], and their sum is compared with the best
			// sum so far.
			if (currSpec.sustainedWindow != null && currSpec.sustainedWindow > 0) {
				if (slotBytes == null) {
					slotBytes = new int[limit];
					for (int i = 0; i < limit; i++) {
						slotBytes[i] = 0;
					}
				}
				if (time > 0) {
					int currentRate = (int) (currentSample / time);
					// The rate is computed with the unclamped time first; clamping only limits the
					// shift, so a long gap refills the whole window.
					time = time > limit ? limit : time;
					for (int i = 0; i < limit - time; i++) {
						slotBytes[i] = slotBytes[i + time];
					}
					for (int i = limit - time; i < limit; i++) {
						slotBytes[i] = currentRate;
					}
					int sum = 0;
					for (int i = 0; i < limit; i++) {
						sum += slotBytes[i];
					}
					sustainedTraffic = Math.max(sum, sustainedTraffic);
				}
			}
		}
	}

	@Override
	public final void onFlagChanged(boolean value) {
		if (value) {
			endTransfer(TaskStatus.CancelledUser);
		} else {
			endTransfer(TaskStatus.UnknownError);
		}
	}

	@Override
	public final void onChildDone() {
	}

	@Override
	public final void onChildMessage(Message message) {
	}

	@Override
	public final void onChildStopped() {
	}
	
	/**
	 * Scheduled when a timed transfer enters TRANSFERRING; on arrival it closes the transfer at
	 * exactly the spec duration.
	 */
	private final class EndMarker extends Message {
	}
	
	private final class TransferDone extends Message {
		final String url;
        private final Integer duration;
        final TaskStatus status;
		private final int index;
		
		TransferDone(TaskStatus status, Integer duration, String url, int index) {
			this.duration = duration;
			this.status = status;
			this.index = index;
			this.url = url;
		}
	}
	
	private final class ConnectDone extends Message {
		final String url;
        final Integer delay;
        final TaskStatus status;
		private final int index;
		
		ConnectDone(TaskStatus status, Integer delay, String url, int index) {
			this.delay = delay;
			this.status = status;
			this.index = index;
			this.url = url;
		}
	}

	/**
	 * Moves from CONNECTING to TRANSFERRING in onAbort and to END in endTransfer.
	 */
	private enum State {
		CONNECTING,
		TRANSFERRING,
		END;
	}
	
	@Override
	public final void onParentMessage(Message message) {
	}
	
	@Override
	public final void onShutdown() {
		// This gives 1 only for size-based transfers; when transferTimeSeconds is set, progress still comes from
		// elapsed time.
		reportProgress(100, 100, true);
	}
	
	@Override
	public final void onAbort(Message message) {
		if (message instanceof ConnectDone) {
			HttpSpec currSpec = (HttpSpec)spec;
			ConnectDone msg = (ConnectDone)message;
			if (msg.status == TaskStatus.Ok) {
				okCount ++;
				// tags collects the URLs of the connections that succeeded.
				result.tags.add(msg.url);
			} else {
				failedCount ++;
			}
			result.setActiveStreams(okCount);
			if (state == State.CONNECTING) {
				// The transfer phase starts once minimumConnections connections have succeeded. accessTime
				// records the delay of the connection that completed that count, and later
				// ConnectDone messages no longer change it.
				if (okCount >= currSpec.minimumConnections) {
					int minDelay = result.accessTime != null ? result.accessTime : 0;
					result.setAccessTime(Math.max(minDelay, msg.delay));
					result.setAccessStatus(TaskStatus.Ok);
					transferStart = SystemClock.elapsedRealtime();
					state = State.TRANSFERRING;
					if (currSpec.transferTimeSeconds != null && currSpec.transferTimeSeconds > 0) {
						scheduleMessage(currSpec.transferTimeSeconds, new EndMarker());
					}
				} else {
					//too early, but it can still be OK if we can wait for other threads to come
					if (threads.size() - failedCount < currSpec.minimumConnections) {
						//too early, not enough threads to go
						endTransfer(TaskStatus.UnknownError);
						notifyDone();
					} 
				}
			}
		} else if (message instanceof TransferDone) {
			HttpSpec currSpec = (HttpSpec)spec;
			TransferDone msg = (TransferDone)message;
			// Once the quorum was reached, the first TransferDone ends the whole measurement with
			// that worker's status, timed from transferStart.
			if (okCount >= currSpec.minimumConnections) {
				result.setTransferStatus(msg.status);
				result.setTransferTime((int) (SystemClock.elapsedRealtime() - transferStart));
				endTransfer(msg.status);
				notifyDone();
			} else {
				// A transfer that ends before the quorum is reached is moved from ok to aborted,
				// and its URL is removed from tags. The run stops when the hosts not yet failed or
				// aborted can no longer reach minimumConnections.
				okCount--;
				result.setActiveStreams(okCount);
				abortedCount++;
				result.tags.remove(msg.url);
				if (threads.size() - failedCount - abortedCount < currSpec.minimumConnections) {
					//not enough threads to go
					endTransfer(TaskStatus.UnknownError);
					notifyDone();
				} 
			}
		} else if (message instanceof Extent) {
			// Progress from reportProgress is passed on.
			route(message);
		} else if (message instanceof EndMarker) {
			HttpSpec currSpec = (HttpSpec)spec;
			// If the timer fires while still connecting, the connect phase is closed as an error.
			if (state == State.TRANSFERRING) {
				result.setTransferStatus(TaskStatus.Ok);
				result.setTransferTime(currSpec.transferTimeSeconds * 1000);
				endTransfer(TaskStatus.Ok);
			} else {
				endTransfer(TaskStatus.UnknownError);
			}
			notifyDone();
		}
	}

	@Override
	public final void onResume() {
		// Resuming is treated as a timeout and ends the measurement.
		endTransfer(TaskStatus.Timeout);
	}
}
