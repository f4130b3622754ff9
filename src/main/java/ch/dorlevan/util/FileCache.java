/*
 * Keeps RandomAccessFile handles open by path so that repeated reads of the same file skip
 * reopening it. read opens and caches a file on first use, up to 500 handles, then reads from the
 * start of the file into the caller's buffer. close removes and closes one cached handle. The map
 * is locked for lookups, and each handle is locked while it is being read.
 */
package ch.dorlevan.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

public final class FileCache {
  private final int maxOpenFiles = 500;
  private final int bufferSize = 1024;

  public HashMap<String, RandomAccessFile> files;

  private static int readChunk(byte[] answerBuffer, RandomAccessFile file, boolean closeAfterReading) {
    if (file != null) {
      synchronized (file) {
        try {
          // Every read starts at offset zero, so at most the first answerBuffer.length bytes are
          // returned. The result is the count from read, or -1 at end of file or on an I/O error.
          file.seek(0);
          return file.read(answerBuffer);
        } catch (IOException e) {
          return -1;
        } finally {
          if (closeAfterReading) {
            try {
              file.close();
            } catch (IOException ee) {
            }
          }
        }
      }
    } else {
      return -1;
    }
  }

  public final void close(String path) {
    synchronized (files) {
      RandomAccessFile f = files.remove(path);
      if (f != null) {
        try {
          f.close();
        } catch (Exception e) {
        }
      }
    }
  }

  public FileCache() {

    files = new HashMap<String, RandomAccessFile>();
  }

  public FileCache(byte unused) {
    this();
  }

  public final int read(byte[] answerBuffer, String path) throws FileNotFoundException {
    RandomAccessFile valueFile = null;
    boolean closeAfterReading = false;
    synchronized (files) {
      valueFile = files.get(path);
      if (valueFile == null) {
        // A missing file throws FileNotFoundException to the caller, and nothing is cached.
        valueFile = new RandomAccessFile(path, "r");
        // Once the cache is full, newly opened files are closed right after reading.
        if (files.size() < maxOpenFiles) {
          RandomAccessFile old = files.put(path, valueFile);
          if (old != null) {
            try {
              old.close();
            } catch (Exception e) {
            }
            closeAfterReading = false;
          }
        } else {
          closeAfterReading = true;
        }
      } else {
        closeAfterReading = false;
      }
    }

    if (valueFile != null) {
      return readChunk(answerBuffer, valueFile, closeAfterReading);
    } else {
      return -1;
    }
  }
}
