/*
 * Defines the job execution SQLite store, a Database holding one JobRandom repository built as a
 * plain SqliteTable rather than a cached DAO; openJobDatabase opens it under a fixed name and
 * version, and onCreate stores the handle and resets that repository.
 */
package ch.dorlevan.nxdroid.core.persistence;

import android.database.sqlite.SQLiteDatabase;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.entities.JobRandom;
import ch.dorlevan.persistence.ReflectiveDefinition;
import ch.dorlevan.persistence.Repository;
import ch.dorlevan.persistence.sqlite.Database;
import ch.dorlevan.persistence.sqlite.SqliteTable;

public final class JobExecutionDatabase extends Database {
	public Repository<JobRandom> jobRandom = new SqliteTable<JobRandom>(this, new ReflectiveDefinition<JobRandom>(JobRandom.class));
	
	public JobExecutionDatabase() {
		super(NxCore.getInstance().context);
	}
	
	public final void openJobDatabase() {
		openDatabase("NxDroidJobExecutions.sqlite", 6004000);
	}

	@Override
	public final void onCreate(final SQLiteDatabase d) {
		this.db = d;
		
		jobRandom.reset();
	}

	/**
	 * Empty, so an upgrade neither logs, stores the new handle in db, nor resets jobRandom.
	 */
	@Override
	public final void onUpgrade(final SQLiteDatabase d, final String databaseName, final int oldVersion, final int clientVersion) {
	}
}
