package ch.dorlevan.persistence.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * An SQLite file and the transaction boundaries of the tables built on it. Subclasses store the
 * handle they are given in db from onCreate and onUpgrade.
 */
public abstract class Database extends Transaction {

	protected final Context context;

	/**
	 * The open handle the tables work through
	 */
	public SQLiteDatabase db;

	public Database(Context context) {
		this.context = context;
	}

	/**
	 * Creates the tables of a new file
	 */
	public abstract void onCreate(SQLiteDatabase db);

	/**
	 * Brings a file stored under currentVersion to targetVersion
	 */
	public abstract void onUpgrade(SQLiteDatabase db, String dbName, int currentVersion, int targetVersion);

	/**
	 * Called once the file is open
	 */
	public void onOpen() {
	}

	/**
	 * Opens (creating or upgrading as needed) the named file at the given version
	 */
	public void openDatabase(final String name, int version) {
		SQLiteOpenHelper helper = new SQLiteOpenHelper(context, name, null, version) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				Database.this.onCreate(d);
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
				Database.this.onUpgrade(d, name, oldVersion, newVersion);
			}

			@Override
			public void onOpen(SQLiteDatabase d) {
				db = d;
				Database.this.onOpen();
			}
		};
		db = helper.getWritableDatabase();
	}

	public void close() {
		if (db != null) {
			db.close();
		}
	}

	public boolean tableExists(String table) {
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { table });
		try {
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	/**
	 * The names of the columns of a table, in table order
	 */
	public List<String> getColumnNames(String table) {
		return tableInfo(table, false);
	}

	/**
	 * The names of the primary key columns of a table
	 */
	public List<String> getPrimaryKeys(String table) {
		return tableInfo(table, true);
	}

	private List<String> tableInfo(String table, boolean keysOnly) {
		List<String> names = new LinkedList<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(\"" + table.replace("\"", "\"\"") + "\")", null);
		try {
			int name = c.getColumnIndex("name");
			int pk = c.getColumnIndex("pk");
			while (c.moveToNext()) {
				if (!keysOnly || c.getInt(pk) > 0) {
					names.add(c.getString(name));
				}
			}
		} finally {
			c.close();
		}
		return names;
	}

	@Override
	public void beginTransaction() {
		db.beginTransaction();
	}

	@Override
	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	@Override
	public void endTransaction() {
		db.endTransaction();
	}
}
