package ch.dorlevan.nxdroid.core.jobs.tasks.impl;

import android.os.SystemClock;

import ch.dorlevan.nxdroid.core.jobs.JobExecutorAgent;
import ch.dorlevan.nxdroid.core.jobs.JobTask;
import ch.dorlevan.nxdroid.core.jobs.base.Message;
import ch.dorlevan.nxdroid.core.jobs.specs.FtpSpec;
import ch.dorlevan.nxdroid.core.jobs.tasks.base.TaskConfig;
import ch.dorlevan.nxdroid.core.jobs.tasks.base.range.Extent;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.ValueParams;
import ch.dorlevan.nxdroid.core.model.NetDirection;
import ch.dorlevan.nxdroid.core.model.TaskStatus;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads or uploads one file over FTP on a worker thread, started by the first tick. The result
 * is a ValueParams: source and channels hold the connection status and delay, target and rate the
 * transfer status and duration, tag the host and endTime the bytes moved.
 */
public final class FtpJobTask extends JobTask {

	ValueParams result = new ValueParams();
	private Thread worker = null;
	private boolean ended = false;
	private long lastUpdate = SystemClock.elapsedRealtime();
	private long expectedBytes = 0;
	private float progress = 0f;
	/**
	 * Bytes moved since the last tick and in total; the worker adds, the task thread reads.
	 */
	AtomicLong pendingBytes = new AtomicLong(0);
	AtomicLong totalBytes = new AtomicLong(0);

	public FtpJobTask(JobExecutorAgent agent) {
		super(agent);
	}

	private void log(String message) {
		logger.log("[#FtpJobTask]: " + message);
	}

	/**
	 * Builds ftp://login:password@host/path/fileName;type=i. SpecParser stores the XML fields as
	 * follows: path in username, fileName in password, login in path and password in remotePath.
	 */
	static String buildUrl(FtpSpec ftpSpec) throws Exception {
		StringBuilder url = new StringBuilder("ftp://");
		if (ftpSpec.path != null && ftpSpec.path.length() > 0) {
			url.append(URLEncoder.encode(ftpSpec.path, "UTF-8"));
			if (ftpSpec.remotePath != null) {
				url.append(':').append(URLEncoder.encode(ftpSpec.remotePath, "UTF-8"));
			}
			url.append('@');
		}
		url.append(ftpSpec.host);
		String dir = ftpSpec.username != null ? ftpSpec.username : "";
		if (!dir.startsWith("/")) {
			url.append('/');
		}
		url.append(dir);
		if (ftpSpec.password != null && ftpSpec.password.length() > 0) {
			if (url.charAt(url.length() - 1) != '/') {
				url.append('/');
			}
			url.append(ftpSpec.password);
		}
		url.append(";type=i");
		return url.toString();
	}

	/**
	 * Runs once; later calls do nothing. Closes the open phase with the given status, then routes
	 * the snapshot and reports done.
	 */
	private synchronized void endTransfer(TaskStatus status) {
		if (ended) return;
		ended = true;
		if (worker != null) {
			worker.interrupt();
			worker = null;
		}
		FtpSpec ftpSpec = (FtpSpec) spec;
		result.setSpec(spec);
		result.setTag(ftpSpec.host);
		if (result.initTimestamp == null) {
			result.setInitTimestamp(System.currentTimeMillis());
		}
		// If the connect phase never finished, the end belongs to it; otherwise an open transfer
		// phase is closed, its duration excluding the connect delay.
		if (result.channels == null) {
			result.setSource(status);
			result.setChannels((int) (System.currentTimeMillis() - result.initTimestamp));
		} else if (result.rate == null) {
			result.setTarget(status);
			result.setRate((int) (System.currentTimeMillis() - result.initTimestamp - result.channels));
		}
		result.setEndTime(totalBytes.get());

		long pending = pendingBytes.getAndSet(0);
		if (pending > 0) {
			route(new TaskConfig(pending, ftpSpec.transport, (int) (SystemClock.elapsedRealtime() - lastUpdate)));
		}
		route(result.snapshot());

		log("--- FTP END ---");
		log("--- Connection status: " + result.source);
		log("--- Connection delay: " + result.channels);
		log("--- Transfer status: " + result.target);
		log("--- Transfer duration: " + result.rate);
		log("--- Transfer size: " + result.endTime);
		notifyDone();
	}

	private void reportProgress(boolean force) {
		if (expectedBytes <= 0) return;
		float current = Math.min(1f, (float) totalBytes.get() / (float) expectedBytes);
		if (current - progress >= 0.02f || force) {
			progress = current;
			route(new Extent(current));
		}
	}

	@Override
	public final void handleTimeout(int time) {
		final FtpSpec ftpSpec = (FtpSpec) spec;
		// Only the first tick launches the worker.
		if (worker == null && !ended) {
			log("--- FTP START ---");
			result.setInitTimestamp(System.currentTimeMillis());
			worker = new Thread(new FtpTransfer(ftpSpec));
			worker.start();
			return;
		}
		long sample = pendingBytes.getAndSet(0);
		if (sample > 0) {
			route(new TaskConfig(sample, ftpSpec.transport, time));
		}
		lastUpdate = SystemClock.elapsedRealtime();
		reportProgress(false);
	}

	@Override
	public final void onStart() {
	}

	@Override
	public final void onFlagChanged(boolean flag) {
		endTransfer(flag ? TaskStatus.CancelledUser : TaskStatus.UnknownError);
	}

	@Override
	public final void onActivate() {
		endTransfer(TaskStatus.Timeout);
	}

	@Override
	public final void onResume() {
		endTransfer(TaskStatus.Timeout);
	}

	@Override
	public final void onShutdown() {
		reportProgress(true);
	}

	@Override
	public final void onAbort(Message message) {
		if (message instanceof ConnectDone) {
			ConnectDone done = (ConnectDone) message;
			if (ended) return;
			if (done.status == TaskStatus.Ok) {
				result.setSource(TaskStatus.Ok);
				result.setChannels(done.delay);
				result.setStartTime(System.currentTimeMillis());
			} else {
				endTransfer(done.status);
			}
		} else if (message instanceof TransferDone) {
			TransferDone done = (TransferDone) message;
			if (ended) return;
			result.setTarget(done.status);
			result.setRate(done.duration);
			endTransfer(done.status);
		} else {
			route(message);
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

	@Override
	public final void onParentMessage(Message message) {
	}

	private final class ConnectDone extends Message {
		final TaskStatus status;
		final Integer delay;

		ConnectDone(TaskStatus status, Integer delay) {
			this.status = status;
			this.delay = delay;
		}
	}

	private final class TransferDone extends Message {
		final TaskStatus status;
		final Integer duration;

		TransferDone(TaskStatus status, Integer duration) {
			this.status = status;
			this.duration = duration;
		}
	}

	private final class FtpTransfer implements Runnable {
		private final FtpSpec ftpSpec;

		FtpTransfer(FtpSpec ftpSpec) {
			this.ftpSpec = ftpSpec;
		}

		@Override
		public final void run() {
			InputStream is = null;
			OutputStream os = null;
			boolean connected = false;
			long start = SystemClock.elapsedRealtime();
			try {
				URLConnection connection = new URL(buildUrl(ftpSpec)).openConnection();
				connection.setUseCaches(false);
				boolean upload = ftpSpec.transport == NetDirection.Up;
				if (upload) {
					connection.setDoOutput(true);
					os = connection.getOutputStream();
					expectedBytes = ftpSpec.timeout2;
				} else {
					connection.setDoInput(true);
					is = connection.getInputStream();
					expectedBytes = connection.getContentLength();
				}
				connected = true;
				postMessage(new ConnectDone(TaskStatus.Ok, (int) (SystemClock.elapsedRealtime() - start)));
				log("Connected to " + ftpSpec.host);

				long transferStart = SystemClock.elapsedRealtime();
				byte[] buffer = new byte[8192];
				if (upload) {
					Random random = new Random();
					for (int i = 0; i < buffer.length; i++) {
						buffer[i] = (byte) ('A' + random.nextInt('Z' - 'A'));
					}
					long left = ftpSpec.timeout2;
					while (left > 0) {
						if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
						int n = (int) Math.min(left, buffer.length);
						os.write(buffer, 0, n);
						left -= n;
						pendingBytes.addAndGet(n);
						totalBytes.addAndGet(n);
					}
					os.flush();
					os.close();
					os = null;
				} else {
					int n;
					while ((n = is.read(buffer)) != -1) {
						if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
						pendingBytes.addAndGet(n);
						totalBytes.addAndGet(n);
					}
				}
				postMessage(new TransferDone(TaskStatus.Ok, (int) (SystemClock.elapsedRealtime() - transferStart)));
			} catch (InterruptedException e) {
				log("FTP transfer was interrupted");
			} catch (Exception e) {
				logger.logException("[#FtpJobTask]: FTP transfer failed", e);
				if (connected) {
					postMessage(new TransferDone(TaskStatus.UnknownError, null));
				} else {
					postMessage(new ConnectDone(TaskStatus.UnknownError, null));
				}
			} finally {
				try {
					if (is != null) is.close();
					if (os != null) os.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
