package ch.dorlevan.persistence.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;

import ch.dorlevan.persistence.Criterion;
import ch.dorlevan.persistence.Entity;
import ch.dorlevan.persistence.EntityDefinition;
import ch.dorlevan.persistence.EntityDefinition.ColumnInfo;
import ch.dorlevan.persistence.EntityDefinition.ColumnType;
import ch.dorlevan.persistence.Query;
import ch.dorlevan.persistence.Repository;
import ch.dorlevan.util.ObjectPool;
import ch.dorlevan.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SqliteTable<T extends Entity> implements Repository {

	protected EntityDefinition<T> descriptor;
	protected String tableName;
	protected Database database;
	/**
	 * Instances enter the pool only through addToCache. The read paths pop from it before
	 * allocating, and pop returning null means a new instance is made.
	 */
	private ObjectPool<T> cache = new ObjectPool<T>(Integer.MAX_VALUE);

	public SqliteTable(Database database, EntityDefinition<T> descriptor) {
		this.descriptor = descriptor;
		this.tableName = descriptor.getTableName();
		this.database = database;
	}

	/**
	 * Converts the meta-data type of the column to a string suitable for
	 * sqlite.
	 */
	protected static String columnSqlType(ColumnInfo column) {
		// Integer, Long and Boolean all map to INTEGER, and any other type is declared as NULL.
		String type;
		if (column.type == ColumnType.String) {
			type = "TEXT";
		} else if (column.type == ColumnType.Integer) {
			type = "INTEGER";
		} else if (column.type == ColumnType.Long) {
			type = "INTEGER";
		} else if (column.type == ColumnType.Boolean) {
			type = "INTEGER";
		} else if (column.type == ColumnType.Double) {
			type = "DOUBLE";
		} else {
			type = "NULL";
		}
		return type;
	}

	/**
	 * Builds the ORDER BY clause over the primary key columns, descending
	 * unless ascending is set.
	 */
	private String orderBy(boolean ascending) {
		int pk[] = descriptor.getIdIndexes();
		EntityDefinition.ColumnInfo[] columns = descriptor.getColumns();
		StringBuilder buffer = new StringBuilder();
		for (int i : pk) {
			if (buffer.length() > 0) {
				buffer.append(", ");
			}
			buffer.append(columns[i].name);
			if (!ascending) {
				buffer.append(" DESC"); // DEFAULT IS ASC
			}
		}
		return buffer.toString();
	}

	/**
	 * Reads the rows matching the non-null fields of the given entity.
	 */
	private LinkedList<Object[]> findMatchingRows(T entity) {
		LinkedList<Object[]> ret = new LinkedList<Object[]>();
		String where = this.entityWhere(entity);
		String orderBy = this.orderBy(true);
		Cursor result = null;
		try {
			result = database.db.query(tableName, null, where, null, null, null,
					orderBy);
			if (result.getCount() > 0) {
				// get the columns of the table
				ColumnInfo[] columns = descriptor.getColumns();
				// readRow reads by position, so the cursor columns must come in descriptor order;
				// only their count is checked.
				if (columns.length != result.getColumnCount()) {
					throw new IllegalStateException("Columns not match");
				} else {
					result.moveToFirst();
					do {
						Object[] data = readRow(result, columns);
						ret.add(data);
					} while (result.moveToNext());
				}
			}
		} finally {
			if (result != null) {
				result.close();
			}
		}
		return ret;
	}

	/**
	 * Helper method for the flush command.
	 * 
	 * Creates a new copy of the table without useless (absent from source class
	 * anymore) columns.
	 * 
	 * @param tableName
	 *            the table to alter
	 * @param dbColumnsWhiteList
	 *            the list of columns we can transfer to the rebuilt table
	 * @param keysWhiteList
	 *            the key columns that must not be null in transferred rows
	 * @throws SQLException
	 */
	private void rebuildTable(String tableName,
			List<String> dbColumnsWhiteList, List<String> keysWhiteList) {
		StringBuilder fieldsList = new StringBuilder();
		int size = dbColumnsWhiteList.size();
		for (int i = 0; i < size; i++) {
			String column = dbColumnsWhiteList.get(i);
			fieldsList.append(Strings.format("\"%s\"", column));
			if (i < size - 1) {
				fieldsList.append(",");
			}
		}
		String qColumnsList = fieldsList.toString();
		StringBuilder notNullFieldsList = new StringBuilder();
		size = keysWhiteList.size();
		for (int i = 0; i < size; i++) {
			String key = keysWhiteList.get(i);
			notNullFieldsList.append(Strings.format("\"%s\" NOT NULL", key));
			if (i < size - 1) {
				notNullFieldsList.append(" AND ");
			}
		}
		String qPks = notNullFieldsList.toString();
		String trash = Strings.format("%s_tmp", tableName);
		// deleting first the temp table
		try {
			database.db.execSQL(Strings.format("DROP TABLE \"%s\"", trash));
		} catch (SQLiteException e1) {
			// the temp table may not exist
		}
		// The rename must come before createTable, which throws while a table with this name still
		// exists. The renamed table keeps its indexes under their old names, which is why
		// createTable drops each index name before creating it.
		database.db.execSQL(Strings.format("ALTER TABLE \"%s\" RENAME TO \"%s\"",
				tableName, trash));
		// create the new table
		this.createTable();
		// if there are columns to transfer
		if (qColumnsList.length() > 0) {
			// prepares the where clause for removing unsatisfiable rows
			if (qPks.length() > 0) {
				qPks = "WHERE (" + qPks + ")";
			}
			// Example: columns id,name with key id give INSERT OR IGNORE INTO "t" ("id","name") SELECT
			// "id","name" FROM "t_tmp" WHERE ("id" NOT NULL). With no key columns the trailing
			// clause is empty and every row is copied.
			String insertSql = Strings
					.format("INSERT OR IGNORE INTO \"%s\" (%s) SELECT %s FROM \"%s\" %s",
							tableName, qColumnsList, qColumnsList, trash, qPks);
			// The copy runs as one INSERT statement; rows that break a constraint of the new
			// table are skipped, and the other old rows are kept.
			try {
				database.db.execSQL(insertSql);
			} catch (SQLiteConstraintException e1) {
				// it is ok not to transfer all data
			}
		}
		database.db.execSQL(Strings.format("DROP TABLE \"%s\"", trash));
	}

	/**
	 * Reads the current row of the cursor by column position.
	 */
	private static Object[] readRow(Cursor row, Object[] columns) {
		Object[] ret;
		int columnsCount = columns.length;
		ret = new Object[columnsCount];
		for (int i = 0; i < columnsCount; i++) {
			if (row.isNull(i)) {
				ret[i] = null;
			} else {
				ColumnInfo column = (ColumnInfo) columns[i];
				if (column.type == ColumnType.String) {
					String data = row.getString(i);
					ret[i] = data;
				} else if (column.type == ColumnType.Integer) {
					int data = row.getInt(i);
					ret[i] = data;
				} else if (column.type == ColumnType.Long) {
					long data = row.getLong(i);
					ret[i] = data;
				} else if (column.type == ColumnType.Boolean) {
					boolean data = row.getInt(i) != 0;
					ret[i] = data;
				} else if (column.type == ColumnType.Double) {
					double data = row.getDouble(i);
					ret[i] = data;
				}
			}
		}
		return ret;
	}

	/**
	 * Generates the WHERE part of an sql statement. Uses only non-null fields
	 */
	private String entityWhere(T entity) {
		Object[] fields = this.descriptor.copyValuesOf(entity);
		ColumnInfo[] columns = descriptor.getColumns();
		StringBuilder buffer = new StringBuilder();
		int size = fields.length;
		for (int i = 0; i < size; i++) {
			if (fields[i] != null) {
				if (buffer.length() > 0) {
					buffer.append(" AND ");
				}
				ColumnInfo column = (ColumnInfo) columns[i];
				if (column.type == ColumnType.String) {
					String value = (String) fields[i];
					buffer.append(Strings.format("%s='%s'", column.name, value.replace("'", "''")));
				} else if (column.type == ColumnType.Integer) {
					int value = (Integer) fields[i];
					buffer.append(Strings.format("%s=%d", column.name, value));
				} else if (column.type == ColumnType.Long) {
					long value = (Long) fields[i];
					buffer.append(Strings.format("%s=%d", column.name, value));
				} else if (column.type == ColumnType.Boolean) {
					boolean value = (Boolean) fields[i];
					buffer.append(Strings.format("%s=%d", column.name, (value ? 1 : 0)));
				} else if (column.type == ColumnType.Double) {
					Double value = (Double) fields[i];
					buffer.append(Strings.format("%s=%s", column.name, value.toString()
							.replace(',', '.')));
				} else {
					buffer.append(Strings.format("%s=null", column.name));
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Reads the current row of the cursor by column name.
	 */
	private static Object[] readRowByName(Cursor row, Object[] columns) {
		Object[] ret;
		int columnsCount = columns.length;
		ret = new Object[columnsCount];
		// load the data
		HashMap<String, String> data = new HashMap<String, String>(columnsCount);
		for (int i = 0; i < row.getColumnCount(); i++) {
			if (!row.isNull(i)) {
				data.put(row.getColumnName(i), row.getString(i));
			}
		}
		// read the row
		for (int i = 0; i < columnsCount; i++) {
			ColumnInfo column = (ColumnInfo) columns[i];
			String sData = data.get(column.name);
			if (sData == null) {
				ret[i] = null;
			} else {
				if (column.type == ColumnType.String) {
					ret[i] = sData;
				} else if (column.type == ColumnType.Integer) {
					ret[i] = Integer.valueOf(sData);
				} else if (column.type == ColumnType.Long) {
					ret[i] = Long.valueOf(sData);
				} else if (column.type == ColumnType.Boolean) {
					ret[i] = Integer.valueOf(sData) != 0;
				} else if (column.type == ColumnType.Double) {
					ret[i] = Double.valueOf(sData);
				}
			}
		}
		return ret;
	}

	/**
	 * Reads the single row with the given id, or null if there is none.
	 */
	private Object[] findRowById(Object id) {
		Object row[] = null;
		String where = idWhere(id);
		Cursor result = null;
		try {
			result = database.db.query(tableName, null, where, null, null, null,
					null);
			// More than one match throws, and no match returns null. Since idWhere skips null key
			// fields, a partial id can match several rows.
			if (result.getCount() > 1) {
				throw new IllegalStateException("Duplicated id");
			} else {
				if (result.getCount() == 1) {
					// get the columns of the table
					ColumnInfo[] columns = descriptor.getColumns();
					if (columns.length != result.getColumnCount()) {
						throw new IllegalStateException("Columns not match");
					} else {
						result.moveToFirst();
						// id references the first line
						row = readRow(result, columns);
					}
				}
			}
		} finally {
			if (result != null) {
				result.close();
			}
		}
		return row;
	}

	/**
	 * Generates the WHERE part of an sql statement from the non-null key
	 * fields of the id.
	 */
	private String idWhere(Object object) {
		int pk[] = descriptor.getIdIndexes();
		Object[] fields = descriptor.idToValues(object);
		ColumnInfo[] columns = descriptor.getColumns();
		StringBuilder buffer = new StringBuilder();
		for (int i : pk) {
			if (fields[i] != null) {
				if (buffer.length() > 0) {
					buffer.append(" AND ");
				}
				ColumnInfo column = (ColumnInfo) columns[i];
				if (column.type == ColumnType.String) {
					String value = (String) fields[i];
					buffer.append(Strings.format("%s='%s'", column.name, value.replace("'", "''")));
				} else if (column.type == ColumnType.Integer) {
					int value = (Integer) fields[i];
					buffer.append(Strings.format("%s=%d", column.name, value));
				} else if (column.type == ColumnType.Long) {
					long value = (Long) fields[i];
					buffer.append(Strings.format("%s=%d", column.name, value));
				} else if (column.type == ColumnType.Boolean) {
					boolean value = (Boolean) fields[i];
					buffer.append(Strings.format("%s=%d", column.name,
							(value ? 1 : 0)));
				} else if (column.type == ColumnType.Double) {
					Double value = (Double) fields[i];
					buffer.append(Strings.format("%s=%s", column.name, value.toString()
							.replace(',', '.')));
				} else {
					buffer.append(Strings.format("%s=null", column.name));
				}
			}
		}
		return buffer.toString();
	}

	@Override
	public final List<T> find(Query relationQuery) {
		String where = relationQuery.toSql();
		String order = this.orderBy(relationQuery.ascending);
		// The limit rides on the order string so that it follows ORDER BY in the built query.
		if(relationQuery.limit != null) {
			order = order + " LIMIT " + relationQuery.limit;
		}
		@SuppressWarnings("unchecked")
		LinkedList<T> ret = new LinkedList<T>();

		Cursor result = null;
		try {
			result = database.db.query(tableName, null, where, null, null, null, order);
			if (result.getCount() > 0) {
				// get the columns of the table
				ColumnInfo[] columns = descriptor.getColumns();
				if (columns.length != result.getColumnCount()) {
					throw new IllegalStateException("Columns not match");
				} else {
					result.moveToFirst();
					do {
						Object[] data = readRow(result, columns);
						// A pooled instance is overwritten with the row values instead of
						// allocating a new one.
						Entity instance = this.cache.pop();
						if(instance != null){
							descriptor.assignValues(data, (T) instance);
						} else {
							instance = descriptor.entityFrom(data);
						}
						ret.add((T) instance);
					} while (result.moveToNext());
				}
			}
		} finally {
			if (result != null) {
				result.close();
			}
		}
		
		return (List<T>) ret;
	}

	@Override
	public void createTable() {
		// check the table is not already existing
		if (database.tableExists(tableName)) {
			throw new IllegalStateException("Table already exists");
		}
		StringBuilder statement = new StringBuilder();
		statement.append("CREATE TABLE " + tableName + " ( ");
		ColumnInfo[] columns = descriptor.getColumns();
		int columnNumber = columns.length;
		HashMap<String, List<String>> indexes = new HashMap<String, List<String>>();
		for (int i = 0; i < columnNumber; i++) {
			ColumnInfo column = (ColumnInfo) columns[i];
			if (i > 0) {
				statement.append(", ");
			}
			// a column may belong to several named indexes, separated by ';'
			if (column.indexes != null && !column.indexes.equals("")) {
				for (String rawIndex : column.indexes.split(";")) {
					List<String> index = indexes.get(rawIndex);
					if (index == null) {
						index = new ArrayList<String>();
					}
					index.add(column.name);
					indexes.put(rawIndex, index);
				}
			}
			if (column.notNull) {
				statement.append(Strings.format("%s %s NOT NULL", column.name,
						columnSqlType(column)));
			} else {
				statement.append(Strings.format("%s %s", column.name,
						columnSqlType(column)));
			}
		}
		// Several key columns form one composite primary key.
		if (descriptor.getIdIndexes().length > 0) {
			statement.append(", PRIMARY KEY ( ");
			int[] xcopy = descriptor.getIdIndexes();
			int keysSize = xcopy.length;
			for (int i = 0; i < keysSize; i++) {
				String separator = (i == keysSize - 1) ? "" : ", ";
				statement.append(Strings.format("%s %s",
						columns[xcopy[i]].name, separator));
			}
			statement.append(" )");
		}
		statement.append(" );");
		database.db.execSQL(statement.toString());
		// create indexes now
		int i = 0;
		// Index names are the table name plus a counter in hash map iteration order, not the names
		// given in column.indexes; table t gets t0, t1 and so on.
		for (List<String> index : indexes.values()) {
			// an index is defined
			if (!index.isEmpty()) {
				// DROP INDEX IF EXISTS
				statement = new StringBuilder("DROP INDEX IF EXISTS "
						+ tableName + i);
				database.db.execSQL(statement.toString());
				// CREATE INDEX
				statement = new StringBuilder();
				statement.append("CREATE INDEX ").append(tableName).append(i++)
						.append(" ON ").append(tableName).append("(");
				int size = index.size();
				for (int j = 0; j < size; j++) {
					statement.append(index.get(j));
					if (j < index.size() - 1) {
						statement.append(", ");
					}
				}
				statement.append(")");
				database.db.execSQL(statement.toString());
			}
		}
	}

	@Override
	public void cache(Object entity) {
		T instance = (T)entity;
		put(instance);

	}


	@Override
	public final void cacheById(Object id, Object entity) {
		T instance = (T)entity;
		Object[] row = findRowById(id);
		if (row != null) {
			descriptor.assignValues(row, (T) instance); 
		} else { 
			throw new IllegalStateException("fillById row not found");
		}
	}

	@Override
	public final void setRelated(Object entity, List list) {
		T relationInstance = (T) entity;
		@SuppressWarnings("unchecked")
		List<T> xcopy = list;
		// Matching rows are appended; the given list is not cleared.
		LinkedList<Object[]> data = findMatchingRows(relationInstance);
		for (Object[] dataRow: data) {
			Entity instance = cache.pop();
			if(instance != null){
				descriptor.assignValues(dataRow, (T) instance);
			} else {
				instance = descriptor.entityFrom(dataRow);
			}
			xcopy.add((T) instance);
		}
	}

	public final T findById2(Object id){
		T ret = null;
		Object[] row = findRowById(id);
		if (row != null) {
			Entity instance = cache.pop();
			if(instance != null){
				descriptor.assignValues(row, (T) instance);
			} else {
				instance = descriptor.entityFrom(row);
			}
			ret = (T) instance;
		}
		return ret;
	}

	@Override
	public final void reset() {
		// createTable throws IllegalStateException when the table exists, so reset only creates a
		// missing table.
		try {
			this.createTable();
		} catch (IllegalStateException e) {
			// table already exists
		}
	}
	
	@Override
	public final void delete(Query relationQuery) {
		String where = relationQuery.toSql();
		database.db.delete(tableName, where, null);
	}

	@Override
	public final void truncate() {
		if (!database.tableExists(tableName)) {
			throw new IllegalStateException("Table does not exists");
		}
		database.db.execSQL("DROP TABLE " + tableName);
	}
	
	/**
	 * Inserts or replaces the row of the given entity.
	 */
	public void put(T instance) {
		ContentValues values = new ContentValues();
		Object[] fields = this.descriptor.copyValuesOf(instance);
		ColumnInfo[] columns = descriptor.getColumns();
		int size = fields.length;
		for (int i = 0; i < size; i++) {
			ColumnInfo column = (ColumnInfo) columns[i];
			
			if (fields[i] != null) {
				
				if (column.type == ColumnType.String) {
					values.put(column.name, (String) fields[i]);
				} else if (column.type == ColumnType.Integer) {
					values.put(column.name, (Integer) fields[i]);
				} else if (column.type == ColumnType.Long) {
					values.put(column.name, (Long) fields[i]);
				} else if (column.type == ColumnType.Boolean) {
					values.put(column.name, (Boolean) fields[i]);
				} else if (column.type == ColumnType.Double) {
					values.put(column.name, (Double) fields[i]);
				} else {
					values.putNull(column.name);
				}
			}else{
				values.putNull(column.name);
			}
		}
		
		// replaceOrThrow replaces a row with the same primary key as a whole. Null fields are
		// written as NULL rather than keeping the stored value. Booleans are bound as 1 or 0,
		// which readRow turns back with getInt != 0.
		database.db.replaceOrThrow(tableName, null, values);
	}

	@Override
	public final void deleteById(Object id) {
		String where = idWhere(id);
		// Anything other than exactly one deleted row throws, but the rows are already gone by
		// then. An id whose key fields are all null gives an empty where, and that deletes every
		// row.
		int i = database.db.delete(tableName, where.toString(), null);
		if (i != 1) {
			throw new SQLException("Delete error");
		}
	}

	@Override
	public final void rebuild() {
		// After this the table does not exist; a missing table is not an error.
		try {
			this.truncate();
		} catch (IllegalStateException e) {
			// Error if table is not present
		}
	}

	@Override
	public final void flush() {
		// check if table is existing
		if (database.tableExists(tableName)) {
			// loads column names of the table (no type columns)
			List<String> allTableDBColumns = database.getColumnNames(tableName);
			ColumnInfo[] allTableColumns = descriptor.getColumns();
			// could the class matching the table has changed ?
			LinkedList<String> def = new LinkedList<String>();
			for (String dbColumn : allTableDBColumns) {
				for (int i = 0; i < allTableColumns.length; i++) {
					// test if the class still possesses field with name dbColumn
					if (dbColumn.equalsIgnoreCase(allTableColumns[i].name)) {
						def.add(dbColumn);
						break;
					}
				}
			}
			// what has changed in the key of the class compared to the db table
			// ?
			List<String> dbKeys = database.getPrimaryKeys(tableName);
			int[] tableKeyPositions = descriptor.getIdIndexes();
			LinkedList<String> tableKeys = new LinkedList<String>();
			for (int keyPosition : tableKeyPositions) {
				tableKeys.add(allTableColumns[keyPosition].name);
			}
			// keys present both in the class and in the db table
			LinkedList<String> columnsWhiteListFromDbTable = new LinkedList<String>();
			// could transfer column from db table to a not null constrained
			// column
			LinkedList<String> keysWhiteListFromDbTable = new LinkedList<String>();
			// compute the lists of transferable columns and keys
			for (String key : tableKeys) {
				if (dbKeys.contains(key)) {
					columnsWhiteListFromDbTable.add(key);
				}
				if (def.contains(key)) {
					keysWhiteListFromDbTable.add(key);
				}
			}
			// should destroy table ? :
			boolean dropColumns = false;
			boolean addColumns = false;
			boolean dropKeys = false;
			boolean addKeys = false;
			// if table should lose a column
			if (allTableDBColumns.size() - def.size() > 0) {
				dropColumns = true;
			}
			// a class should contain a column which has not been saved yet in
			// db table
			else if (allTableColumns.length - def.size() > 0) {
				addColumns = true;
			}
			// if table should lose a pk
			if (dbKeys.size() - columnsWhiteListFromDbTable.size() > 0) {
				dropKeys = true;
			}
			// a class should contain a pk which has not been saved yet in db
			// table
			else if (tableKeys.size() - columnsWhiteListFromDbTable.size() > 0) {
				addKeys = true;
			}
			// yes we can just make a rebuild of the table :
			if (dropColumns || addColumns || dropKeys || addKeys) {
				this.rebuildTable(tableName,
						def,
						keysWhiteListFromDbTable);
			}
		}
	}

	public final T newInstance() {
		T ret = null;

		Entity instance = this.cache.pop();
		// A pooled instance is cleared through the descriptor before being handed out.
		if (instance != null) {
			descriptor.resetToDefaults((T) instance);
		} else {
			instance = descriptor.newEntity();
		}
		ret = (T) instance;

		return ret;
	}

	@Override
	public final void discard(Object entity) {
		if (entity != null) {
			Entity instance = (Entity)entity;
			cache.push((T) instance);
		}
	}

	@Override
	public final List<T> findAll() {
		String order = this.orderBy(true);
		@SuppressWarnings("unchecked")
		LinkedList<T> ret = new LinkedList<T>();
		Cursor result = null;
		try {
			result = database.db.query(tableName, null, null,
					null, null, null, order);
			if (result.getCount() > 0) {
				// get the columns of the table
				ColumnInfo[] columns = descriptor.getColumns();
				if (columns.length != result.getColumnCount()) {
					throw new IllegalStateException("Columns not match");
				} else {
					result.moveToFirst();
					do {
						Object[] data = readRow(result, columns);
						Entity instance = this.cache.pop();
						if(instance != null){
							descriptor.assignValues(data, (T) instance);
						} else {
							instance = descriptor.entityFrom(data);
						}
						ret.add((T) instance);
					} while (result.moveToNext());
				}
			}
		} finally {
			if (result != null) {
				result.close();
			}
		}
		return (List<T>) ret;
	}

	@Override
	public final List findChildren(Object entity) {
		T instance = (T)entity;
		@SuppressWarnings("unchecked")
		LinkedList<T> ret = new LinkedList<T>();
		// The local list shadows the pool field, so the pool is reached through this.cache.
		LinkedList<Object[]> cache = this.findMatchingRows(instance);
		
		for(Object[] data: cache) {
			Entity inst = this.cache.pop();
			if(inst != null){
				descriptor.setValuesDirect(data, (T) inst);
			} else {
				inst = descriptor.wrapValues(data);
			}
			ret.add((T) inst);
		}
		return ret;
	}

	@Override
	public final Criterion<T> newCriteria() {
		return new Criterion<T>(descriptor);
	}

	@Override
	public final List findReferences(Object entity) {
		T instance = (T)entity;
		@SuppressWarnings("unchecked")
		LinkedList<T> ret = new LinkedList<T>();
		// The local list shadows the pool field, so the pool is reached through this.cache.
		LinkedList<Object[]> cache = this.findMatchingRows(instance);
		
		for(Object[] data: cache) {
			Entity inst = this.cache.pop();
			if(inst != null){
				descriptor.assignValues(data, (T) inst);
			} else {
				inst = descriptor.entityFrom(data);
			}
			ret.add((T) inst);
		}
		return ret;
	}

	@Override
	public final Object findById(Object id) {
		return findById2(id);
	}

	/**
	 * Reads all rows of the table, matching the columns by name.
	 */
	public final List<T> readAll() {
		@SuppressWarnings("unchecked")
		LinkedList<T> ret = new LinkedList<T>();
		// loads a set of rows
		Cursor set = null;
		try {
			set = database.db.query(tableName, null, null, null, null, null,
					null);
			if (set.getCount() > 0) {
				// get the columns of the table
				ColumnInfo[] columns = descriptor.getColumns();
				set.moveToFirst();
				do {
					Object[] data = readRowByName(set, columns);
					Entity instance = cache.pop();
					if (instance != null) {
						descriptor.assignValues(data, (T) instance);
					} else {
						instance = descriptor.entityFrom(data);
					}
					ret.add((T) instance);
				} while (set.moveToNext());
			}
		} finally {
			if (set != null) {
				set.close();
			}
		}
		return ret;
	}

	@Override
	public final Object insert(Object entity) {
		T model = (T)entity;
		Entity instance = cache.pop();
		if(instance != null) {
			descriptor.copyValues((T) instance, model);
		} else {
			// Without a pooled instance, the copy is made by a round trip through toRow and
			// fromRow.
			Object[] tableRow = descriptor.copyValuesOf(model);
			instance = descriptor.entityFrom(tableRow);
		}
		return instance;
	}

	@Override
	public final Class<?> getEntityClass() {
		return this.descriptor.getEntityClass();
	}

	@Override
	public final Object createEntity(){
		return newInstance();
	}
}
