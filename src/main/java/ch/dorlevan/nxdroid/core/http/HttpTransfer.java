package ch.dorlevan.nxdroid.core.http;

import android.util.Base64;
import ch.dorlevan.util.Strings;
import ch.dorlevan.nxdroid.core.NxCore;

import java.io.BufferedInputStream;
import java.security.NoSuchAlgorithmException;
import java.net.URISyntaxException;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;

/**
 * A http-transfer utility
 */
public final class HttpTransfer {

	/**
	 * Optional. When null, uploads run without progress callbacks. Only FileUploader reads it, so
	 * the static GET and POST helpers never report progress.
	 */
	public TransferListener listener;
	
	// ============================================ Inner Classes ==============================================
	
	private final class FileUploader {

		File file;

		public FileUploader(final File file) {
			this.file = file;
		}

		/**
		 * Calls onStart once with the file length, onProgress after each chunk is written, and
		 * onFinished from the finally block, so onFinished fires even when the copy throws. Both
		 * streams are closed here, including the caller's output stream.
		 */
		public final void copyTo(final OutputStream ostream) throws IOException {
			if (ostream == null) {
				throw new IllegalArgumentException("Output stream may not be null");
			}
			if (HttpTransfer.this.listener != null) {
				HttpTransfer.this.listener.onStart((int) this.file.length());
			}
			BufferedOutputStream outStream = new BufferedOutputStream(ostream);
			BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(this.file));
			try {
				final byte[] tmp = new byte[8192];
				int l;
				while ((l = inStream.read(tmp)) != -1) {
					outStream.write(tmp, 0, l);
					if (HttpTransfer.this.listener != null) {
						// partLength is the size of this chunk only (1 to 8192 bytes), not a
						// running total.
						HttpTransfer.this.listener.onProgress(l);
					}
				}
				outStream.flush();
			} catch (final OutOfMemoryError e) {
				// The upload is abandoned and reported as an IOException; the streams are still closed below
				throw new IOException("Out of memory while uploading " + this.file.getName(), e);
			} finally {
				outStream.close();
				inStream.close();
				if (HttpTransfer.this.listener != null) {
					HttpTransfer.this.listener.onFinished();
				}
			}
		}
	}

	public interface TransferListener {
		public void onProgress(int partLength);

		public void onFinished();

		public void onStart(int totalLength);
	}

	// ============================================= Service Methods ===============================================

	/**
	 * Sends a GET request and returns the response.
	 */
	public static HttpResponse getRequest(final URL url, final HashMap<String, String> headers, final String ua) throws IOException, URISyntaxException {

		// openConnection sits outside the try, so its IOException reaches the caller. A later
		// IOException also reaches the caller; any other failure is swallowed, and the response is
		// returned with whatever was set; statusCode stays 0 if no reply was read.
		final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		final HttpResponse response = new HttpResponse();
		try {
			conn.setRequestProperty("User-Agent", ua);
			if (headers != null) {
				for (final String key : headers.keySet()) {
					conn.setRequestProperty(key, headers.get(key));
				}
			}
			response.statusCode = conn.getResponseCode();
			readBody(conn, response);

			try {
				// A missing or non-numeric TTL header makes parseInt throw, which leaves ttl at
				// its default 0.
				response.ttl = Integer.parseInt(conn.getHeaderField("TTL"));
			} catch (final Exception e) {
			}
		} catch (final IOException e) {
			throw e;
		} catch (final Exception e) {
		} finally {
			try {
				conn.disconnect();
			} catch (final Exception e) {
			}
		}
		return response;
	}

	/**
	 * Sends a POST request with the given body and returns the response.
	 */
	public static HttpResponse postRequest(final URL url, final HashMap<String, String> headers, final String body) throws IOException, URISyntaxException {

		final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		final HttpResponse response = new HttpResponse();
		try {
			// Set Headers
			conn.setRequestProperty("User-Agent", NxCore.mode.getName() + "/" + NxCore.getVersionString());
			conn.setRequestProperty("Host", url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort()));
			// Unlike getRequest, headers must not be null here. A null map throws inside the try,
			// and the caller gets an empty response.
			for (final String key : headers.keySet()) {
				conn.setRequestProperty(key, headers.get(key));
			}
			// With doOutput set and no explicit method, HttpURLConnection sends the request as a
			// POST. When body is null, the request goes out with no content once the response code
			// is requested.
			conn.setDoOutput(true);
			if (body != null) {
				final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
				writer.write(body);
				writer.flush();
				writer.close();
			}
			response.statusCode = conn.getResponseCode();

			readBody(conn, response);

			try {
				response.ttl = Integer.parseInt(conn.getHeaderField("TTL"));
			} catch (final Exception e) {
			}
		} catch (final IOException e) {
			throw e;
		} catch (final Exception e) {

		} finally {
			try {
				conn.disconnect();
			} catch (final Exception e) {
			}
		}
		return response;
	}

	/**
	 * Uploads a file with a PUT request. Without a file, no response is read.
	 */
	public final HttpResponse putFile(final URL url, final HashMap<String, String> headers, final String mimeType, final File file) throws IOException, URISyntaxException, NoSuchAlgorithmException {

		// Instance method, unlike the two helpers above, because the upload reports progress
		// through listener.
		final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		final HttpResponse response = new HttpResponse();
		try {
			// Set Headers
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("User-Agent", NxCore.mode.getName() + "/" + NxCore.getVersionString());
			conn.setRequestProperty("Host", url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort()));
			for (final String key : headers.keySet()) {
				conn.setRequestProperty(key, headers.get(key));
			}

			// With no file the request is never sent. The caller gets statusCode 0 and a null
			// body, and disconnect still runs from finally.
			if (file == null) {
				return response;
			}
			// Calculate MD5 hash
			final MessageDigest md = MessageDigest.getInstance("MD5");
			// The file is read twice, once here for the digest and again by FileUploader. It must
			// not change in between, or Content-MD5 will not match the bytes sent.
			final int bufferSize = 8192;
			final byte[] buffer = new byte[bufferSize];
			BufferedInputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file), bufferSize);
				while (in.available() > 0) {
					final int readBytes = in.read(buffer);
					md.update(buffer, 0, readBytes);
				}
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (final Exception e) {
					}
				}
			}
			// Set headers
			conn.setRequestProperty("Content-type", mimeType);
			conn.setRequestProperty("Content-MD5", Base64.encodeToString(md.digest(), Base64.NO_WRAP));

			// Write file
			final FileUploader up = new FileUploader(file);
			// All request properties must be set before getOutputStream, because the headers are
			// committed once output starts. copyTo also closes this stream.
			up.copyTo(conn.getOutputStream());

			response.statusCode = conn.getResponseCode();

			readBody(conn, response);

			try {
				response.ttl = Integer.parseInt(conn.getHeaderField("TTL"));
			} catch (final Exception e) {
			}
		} catch (final IOException e) {
			throw e;
		} catch (final Exception e) {

		} finally {
			try {
				conn.disconnect();
			} catch (final Exception e) {
			}
		}
		return response;
	}

	/**
	 * Reads the reply's body: any 2xx status from the input stream, every other status from the
	 * error stream. An error status without a body has no error stream, and the body stays null.
	 */
	private static void readBody(final HttpURLConnection conn, final HttpResponse response) throws IOException {
		final InputStream is = response.statusCode >= 200 && response.statusCode < 300 ? conn.getInputStream() : conn.getErrorStream();
		if (is != null) {
			BufferedInputStream bis = new BufferedInputStream(is);
			response.body = Strings.readFully(bis);
			bis.close();
		}
	}
}
