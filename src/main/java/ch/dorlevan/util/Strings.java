package ch.dorlevan.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

/**
 * String helpers shared by the app
 */
public final class Strings {

	private Strings() {
	}

	/**
	 * Formats with a fixed locale, so numbers always use '.' and ASCII digits
	 */
	public static String format(String format, Object... args) {
		return String.format(Locale.US, format, args);
	}

	/**
	 * Formats and writes a message to the log
	 */
	public static void log(String format, Object... args) {
		Log.i("NxDroid", format(format, args));
	}

	/**
	 * One line naming the exception and its message
	 */
	public static String describe(Throwable e) {
		return e.getClass().getSimpleName() + ": " + e.getMessage();
	}

	/**
	 * The stack trace as printed by printStackTrace
	 */
	public static String getStackTrace(Throwable e) {
		StringWriter out = new StringWriter();
		e.printStackTrace(new PrintWriter(out));
		return out.toString();
	}

	public static String join(String separator, String... parts) {
		StringBuilder bld = new StringBuilder();
		for (int i = 0; i < parts.length; ++i) {
			if (i > 0) {
				bld.append(separator);
			}
			bld.append(parts[i]);
		}
		return bld.toString();
	}

	/**
	 * Lower-case hex digits, two per byte
	 */
	public static String toHex(byte[] bytes) {
		StringBuilder bld = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			bld.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return bld.toString();
	}

	public static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; ++i) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * Keeps only the digits of an identity such as an IMSI; null stays null
	 */
	public static String normalize(String id) {
		return id == null ? null : id.replaceAll("[^0-9]", "");
	}

	/**
	 * Reads a stream to its end as UTF-8 text
	 */
	public static String readFully(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toString("UTF-8");
	}
}
