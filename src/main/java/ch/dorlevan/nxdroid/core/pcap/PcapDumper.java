/*
 * Keeps pcap dump files open for appending, keyed by file name, and stores records of (session id,
 * seconds elapsed, byte offset) in a LogIpPcap or LogL3Pcap repository, so that points in time map
 * to positions in each file. startDump opens a file and records its starting offset. recordOffset
 * records the current channel position. stopDump records the final position and closes the file.
 * All three are synchronized on the instance and share openFiles, so recordOffset and stopDump act
 * only on names that an earlier startDump registered.
 */
package ch.dorlevan.nxdroid.core.pcap;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogIpPcap;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogL3Pcap;
import ch.dorlevan.persistence.Repository;
import ch.dorlevan.util.Strings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public final class PcapDumper{
	/**
	 * Maps the exact file name string given to startDump to its open state; there is one entry per
	 * name, so a second startDump with the same name is ignored.
	 */
	private HashMap<String, DumpFile> openFiles = new HashMap<String, DumpFile>();
	/**
	 * Every path uses this for logging through appContext.logger, so it must be set before any
	 * dump method runs.
	 */
	NxCore core;

	/**
	 * Writes a database entry with the given file offset and elapsed time
	 * @param sessionId
	 * @param secsElapsed
	 * @param dao
	 * @param offset
	 */
	private static void writeRecord(final int sessionId, final long secsElapsed, final Repository<?> dao,final long offset){
		// Dispatch compares the repository's entity class with ==, so the repository must be for
		// LogIpPcap or LogL3Pcap; any other class throws IllegalArgumentException.
		final Class<?> daoClass = dao.getEntityClass();
		if(daoClass == LogIpPcap.class){
			final LogIpPcap entry = (LogIpPcap)dao.createEntity();
			entry.setSessionId(sessionId);
			entry.setSecsElapsed(secsElapsed);
			entry.setOffset(offset);
			((Repository<LogIpPcap>)dao).cache(entry);
			((Repository<LogIpPcap>)dao).discard(entry);
		}
		else if(daoClass == LogL3Pcap.class){
			final LogL3Pcap entry = (LogL3Pcap)dao.createEntity();
			entry.setSessionId(sessionId);
			entry.setSecsElapsed(secsElapsed);
			entry.setOffset(offset);
			((Repository<LogL3Pcap>)dao).cache(entry);
			((Repository<LogL3Pcap>)dao).discard(entry);
		}
		else{
			throw new IllegalArgumentException("Dao class must be LogIpPcap or LogL3Pcap");
		}
	}

	public synchronized void stopDump(final String fileName, final long secsElapsed){
		final DumpFile file = this.openFiles.get(fileName);
		if(file != null){
			try{
				// The final offset is read before the channel is closed, because position() can no
				// longer be read on a closed channel.
				file.offset = file.channel.position();
				writeRecord(file.sessionId, secsElapsed, file.dao, file.offset);
				this.core.appContext.logger.log("Closed offset: " + file.fileName + " (" + secsElapsed + "->" + file.offset + ")");
				file.channel.close();
			}
			catch(final IOException e){
				this.core.appContext.logger.log(e);
			}
			// The entry is removed even when reading the position or closing failed, so a failed
			// stop never leaves the name tracked.
			this.openFiles.remove(fileName);
			this.core.appContext.logger.log(Strings.format("Removed %s from PcapDumper", fileName));
		}
		else{
			this.core.appContext.logger.log("Warning(PcapDumper removeFilename): File " + fileName + " not tracked");
		}
	}

	public synchronized void startDump(final String fileName, final Repository<?> dao, final int sessionId, final long secsElapsed){
		if(!this.openFiles.containsKey(fileName)){
			try{
				final File file = new File(fileName);
				final FileChannel channel = new FileOutputStream(file, true).getChannel();
				try{
					// Moves the channel to the end of the existing file, so the first record's
					// offset equals the file size; for example, a file already holding 4096 bytes
					// starts at offset 4096.
					channel.position(channel.size());
				}
				catch (final IOException e){
					this.core.appContext.logger.log("Could append to end of file");
				}
				final DumpFile dumpFile = new DumpFile(fileName, dao, sessionId, channel);
				this.openFiles.put(fileName, dumpFile);
				writeRecord(sessionId, secsElapsed, dumpFile.dao, dumpFile.offset);
				this.core.appContext.logger.log(Strings.format("Added %s to PcapDumper. (%d, %d)", fileName, secsElapsed, dumpFile.offset));
			}
			catch(final FileNotFoundException e){
				this.core.appContext.logger.log(e);
			}
		}
	}

	public synchronized void recordOffset(final String fileName, final long secsElapsed){
		final DumpFile dumpFile = this.openFiles.get(fileName);
		if(dumpFile != null){
			try{
				// If the position cannot be read, the offset stored earlier is recorded again.
				dumpFile.offset = dumpFile.channel.position();
			}
			catch(final IOException e){
				this.core.appContext.logger.log(e);
			}
			writeRecord(dumpFile.sessionId, secsElapsed, dumpFile.dao, dumpFile.offset);
			if(dumpFile.lastOffset != dumpFile.offset){
				dumpFile.lastOffset = dumpFile.offset;
			}
		}
	}

	/**
	 * Contains the infos about a dumpfile.
	 */
	private static final class DumpFile{
		public String fileName;
		public Repository<?> dao;
		public FileChannel channel;
		public int sessionId;
		public long offset;
		public long lastOffset;

		/**
		 * Takes the channel's current position as the starting offset, or 0 if it cannot be read;
		 * lastOffset starts equal to it.
		 */
		public DumpFile(final String fileName, final Repository<?> dao, final int sessionId, final FileChannel channel){
			super();
			this.fileName = fileName;
			this.dao = dao;
			this.channel = channel;
			this.sessionId = sessionId;
			try{
				this.offset = channel.position();
			}
			catch (final IOException e){
				this.offset = 0;
			}
			this.lastOffset = this.offset;
		}
	}
}
