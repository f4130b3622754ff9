/*
 * Maps entities with exactly one Integer primary key to an SQLite table whose key SQLite assigns
 * through AUTOINCREMENT. createTable validates the key and emits the CREATE TABLE statement.
 * insert writes every non-key column and returns the generated row id. update writes the non-null,
 * non-key columns to the row that matches the entity's key. The base table's cache and put
 * operations throw UnsupportedOperationException.
 */
package ch.dorlevan.persistence.sqlite;

import android.content.ContentValues;

import ch.dorlevan.persistence.Entity;
import ch.dorlevan.persistence.EntityDefinition;

/**
 * Does not allow table overwrites
 *
 *
 * @param <T>
 */
public final class AutoIdTable<T extends Entity> extends SqliteTable {

	private String idColumnName;

	private int idIndex;

	/**
	 * Constructor
	 *
	 * @param database
	 * @param descriptor
	 */
	public AutoIdTable(Database database, EntityDefinition descriptor) {
		super(database, descriptor);
	}

	public final Integer insert(T row) {

		ContentValues val = new ContentValues();

		// transform values into an insertable row
		Object[] rows = descriptor.copyValuesOf(row);

		EntityDefinition.ColumnInfo[] cis = descriptor.getColumns();

		for (int c = 0, len = rows.length; c < len; ++c) {
			EntityDefinition.ColumnInfo col = cis[c];

			// The key column is left out so that SQLite assigns it.
			if (col.primaryKey) {
				continue;
			}

			if (rows[c] != null) {
				if (col.type == EntityDefinition.ColumnType.String) {
					val.put(col.name, (String) rows[c]);
				} else if (col.type == EntityDefinition.ColumnType.Integer) {
					val.put(col.name, (Integer) rows[c]);
				} else if (col.type == EntityDefinition.ColumnType.Long) {
					val.put(col.name, (Long) rows[c]);
				} else if (col.type == EntityDefinition.ColumnType.Boolean) {
					val.put(col.name, (Boolean) rows[c]);
				} else if (col.type == EntityDefinition.ColumnType.Double) {
					val.put(col.name, (Double) rows[c]);
				}
			} else {
				// Null values are written as explicit NULLs here, whereas update leaves them out.
				val.putNull(col.name);
			}
		}

		// create a new row
		long key = database.db.insertOrThrow(tableName, null, val);

		// insertOrThrow returns the new row id as a long, which is narrowed to int here; a failed
		// insert surfaces as an SQLException from that call.
		return (int) key;
	}

	@Override
	public final void cache(Object obj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void createTable() {
		// An existing table is rejected rather than replaced.
		if (database.tableExists(tableName)) {
			throw new IllegalStateException("Table already exists");
		}

		// Get details from annotations
		int[] ids = descriptor.getIdIndexes();
		// A definition with no primary-key column and one with several are reported with different
		// messages.
		if (ids.length != 1) {
			if (ids.length > 1) {
				throw new IllegalStateException("Needs only one Id column");
			}

			throw new IllegalStateException("Needs one Id column");
		}

		this.idIndex = ids[0];
		EntityDefinition.ColumnInfo[] cis = descriptor.getColumns();
		EntityDefinition.ColumnInfo idCol = cis[idIndex];
		if (idCol.type != EntityDefinition.ColumnType.Integer) {
			throw new IllegalStateException("Id column must be of type Integer");
		}

		idColumnName = idCol.name;

		// use definition to emit some SQL
		StringBuilder bld = new StringBuilder();
		bld.append("CREATE TABLE " + tableName + " ( ");
		for (int c = 0, len = cis.length; c < len; ++c) {
			EntityDefinition.ColumnInfo col = cis[c];

			if (c > 0) {
				bld.append(", ");
			}

			// For an Integer key id and a String column name this emits CREATE TABLE followed by (
			// id, its type, PRIMARY KEY AUTOINCREMENT, name, its type ), with the table name and
			// types taken from tableName and columnSqlType.
			if (col.primaryKey) {
				bld.append(String.format("%s %s PRIMARY KEY AUTOINCREMENT",
						col.name, columnSqlType(col)));
			} else {
				bld.append(String.format("%s %s", col.name, columnSqlType(col)));
			}
		}

		bld.append(" );");

		// execute SQL
		database.db.execSQL(bld.toString());
	}

	/**
	 * Updates a row on the table
	 *
	 * @param update
	 */
	public void update(T update) {
		// The key position and column name are recomputed below, so update does not depend on
		// createTable having run; a definition without a primary key makes that array lookup
		// throw.
		ContentValues val = new ContentValues();

		// identify identity column from idValues
		this.idIndex = descriptor.getIdIndexes()[0];
		EntityDefinition.ColumnInfo[] cis = descriptor.getColumns();
		this.idColumnName = cis[idIndex].name;

		// transform values into an insertable row
		Object[] rows = descriptor.copyValuesOf(update);

		for (int c = 0, len = rows.length; c < len; ++c) {
			EntityDefinition.ColumnInfo col = cis[c];

			if (col.primaryKey) {
				continue;
			}

			// Null values are skipped, so those columns keep what the stored row already holds.
			if (rows[c] != null) {
				if (col.type == EntityDefinition.ColumnType.String) {
					val.put(col.name, (String) rows[c]);
				} else if (col.type == EntityDefinition.ColumnType.Integer) {
					val.put(col.name, (Integer) rows[c]);
				} else if (col.type == EntityDefinition.ColumnType.Long) {
					val.put(col.name, (Long) rows[c]);
				} else if (col.type == EntityDefinition.ColumnType.Boolean) {
					val.put(col.name, (Boolean) rows[c]);
				} else if (col.type == EntityDefinition.ColumnType.Double) {
					val.put(col.name, (Double) rows[c]);
				}
			}
		}

		// update the row matching the id
		Object[] idValues = descriptor.copyValuesOf(update);
		// The where clause is built from the key's text, for example id=7, and changes nothing if
		// no row has that key.
		database.db.update(tableName, val,
				idColumnName + "=" + idValues[idIndex], null);
	}

	@Override
	public final void put(Entity e) {
		throw new UnsupportedOperationException();
	}
}
