package ch.dorlevan.nxdroid.core.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the app's files (databases, packets, logs) to and from its folder on external storage,
 * for the diagnostics screen.
 */
public final class FileStore {
	/** The app's folder on external storage, relative to its root. */
	public String folderName;

	public FileStore(String appName) {
		this.folderName = appName;
	}

	public static boolean isExternalStorageWritable(Context context) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Accepts the files with the given extension. */
	public final class ExtensionFilter implements FilenameFilter {
		private final String extension;

		public ExtensionFilter(String extension) {
			this.extension = extension;
		}

		@Override
		public boolean accept(File dir, String name) {
			return name.endsWith("." + extension);
		}
	}

	/** Copies a database file from a folder into the app's database path. */
	public final class DatabaseCopier {
		private final Context context;
		private final String dbFileName;

		public DatabaseCopier(Context context, String dbFileName) {
			this.context = context;
			this.dbFileName = dbFileName;
		}

		public boolean copyTo(File fromDir) {
			final File target = context.getDatabasePath(dbFileName);
			target.getParentFile().mkdirs();
			return copy(new File(fromDir, dbFileName), target);
		}
	}

	public boolean copyFile(File fromDir, File toDir, String fromName, String toName) {
		toDir.mkdirs();
		return copy(new File(fromDir, fromName), new File(toDir, toName));
	}

	/**
	 * Copies the files of a folder (only those with the extension, when one is given); false when
	 * the folder is missing or a copy fails.
	 */
	public boolean copyDirectory(File from, File to, String extensionOrNull) {
		final File[] files = extensionOrNull != null ? from.listFiles(new ExtensionFilter(extensionOrNull)) : from.listFiles();
		if (files == null) {
			return false;
		}
		to.mkdirs();
		boolean success = true;
		for (File file : files) {
			if (file.isFile()) {
				success &= copy(file, new File(to, file.getName()));
			}
		}
		return success;
	}

	/** Copies the app's private folder dirName to folderName/dirName on external storage. */
	public boolean backupDirectory(Context context, String dirName) {
		return copyDirectory(context.getDir(dirName, Context.MODE_PRIVATE),
				new File(Environment.getExternalStorageDirectory(), folderName + File.separator + dirName), null);
	}

	private static boolean copy(File from, File to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			final byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
	}
}
