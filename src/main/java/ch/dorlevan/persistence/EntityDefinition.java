package ch.dorlevan.persistence;

/**
 * Descriptor that enables simple reflection by the persistence engine
 *
 *
 */
public interface EntityDefinition<T> {

	/**
	 * Contains metadata for a column
	 *
	 *
	 */
	public static final class ColumnInfo {

		/**
		 * Column name
		 */
		public String name;

		/**
		 * The type of the column
		 */
		public ColumnType type;

		/**
		 * Constraint info for the column
		 */
		public String extra;

		/**
		 * Whether the column is a primary key
		 */
		public boolean primaryKey;

		/**
		 * Names of the indexes the column belongs to, separated by ';'
		 */
		public String indexes;

		/**
		 * Whether the column refuses NULL
		 */
		public boolean notNull;
	}

	/**
	 * Types of columns
	 *
	 *
	 */
	public enum ColumnType {
		/**
		 * Inside this enum, String, Integer, Long, Boolean and Double name these constants, not
		 * the java.lang classes.
		 */
		String, Integer, Long, Boolean, Double;

		/**
		 * Detects the type of a column from its annotation
		 *
		 * @param col
		 * @return
		 */
		public static ColumnType typeOf(Column col) {
			// Maps the annotation's type to the constant of the same name.
			switch (col.type()) {
			case String:
				return ColumnType.String;

			case Double:
				return ColumnType.Double;

			case Integer:
				return ColumnType.Integer;

			case Boolean:
				return ColumnType.Boolean;

			case Long:
				return ColumnType.Long;

			// Any other type falls back to ColumnType.String.
			default:
				return String;
			}
		}
	}

	/**
	 * Creates a new entity
	 * 
	 * @return
	 */
	T newEntity();

	/**
	 * Creates a entity object from existing data
	 * 
	 * @param data
	 * @return
	 */
	T wrapValues(Object[] data);

	/**
	 * Creates a entity object from existing data
	 * 
	 * @param data
	 * @return
	 */
	T entityFrom(Object[] data);

	/**
	 * Gets the type of entities
	 * 
	 * @return
	 */
	Class<?> getEntityClass();

	/**
	 * Assigns raw data to the internal storage of an entity
	 * 
	 * @param data
	 * @param e
	 */
	void setValuesDirect(Object[] data, T e);

	/**
	 * Extract raw data from an entity
	 * 
	 * @param e
	 * @return
	 */
	Object[] getRawValues(T e);

	/**
	 * Assigns copied data to the internal storage of an entity
	 * 
	 * @param data
	 * @param e
	 */
	void assignValues(Object[] data, T e);

	/**
	 * Resets the values of an entity to the defaults
	 */
	void resetToDefaults(T e);

	/**
	 * Retrieves data for the table associated with this definition
	 *
	 * @return the name of the persistent storage
	 */
	String getTableName();

	/**
	 * Converts an object representing an identity into an array of values
	 *
	 * @param obj
	 *            The primary key to use; Might be an instance of the entity
	 *            type
	 * @return
	 */
	Object[] idToValues(Object obj);

	/**
	 * Retrieves any data that represents the entity and can be stored on its
	 * own. Changes made to the object after retrieving data should not affect
	 * this object.
	 *
	 * @param obj
	 *            the entity to extract from
	 * @return
	 */
	Object[] copyValuesOf(T obj);

	/**
	 * Copies data from an object into another one
	 *
	 * @param ent
	 *            The instance to update
	 * @param data
	 *            The information to merge into the entity
	 */
	void copyValues(T ent, T data);

	/**
	 * Retrieves metadata for the columns
	 *
	 * @return
	 */
	ColumnInfo[] getColumns();

	/**
	 * Get the column name for a given key
	 *
	 * @param key
	 * @return
	 */
	String getColumnName(Object key);

	/**
	 * Get the index id that the field matching the supplied key
	 *
	 * @param key
	 *            the key of the field
	 * @return the index value
	 */
	int indexOf(Object key);

	/**
	 * Get the field indexes used to represent an identity
	 * 
	 * @return
	 */
	int[] getIdIndexes();

	/**
	 * Read the value of a field from the object
	 * 
	 * @param from
	 * @param fieldIndex
	 * @return
	 */
	Object getValue(T from, int fieldIndex);
}
