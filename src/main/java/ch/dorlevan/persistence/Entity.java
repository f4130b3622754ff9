package ch.dorlevan.persistence;

/**
 * Base class for persistent objects
 *
 *
 */
public class Entity {

	/**
	 * Container for the entity values
	 */
	private Object[] values;

	/**
	 * The definition for this object
	 */
	private EntityDefinition<?> definition;

	/**
	 * Constructor
	 */
	protected Entity() {
	}

	/**
	 * Gets a value of the object
	 *
	 * @param key
	 *            the key for this field
	 * @return the corresponding object value
	 */
	protected Object get(Object key) {
		// The definition maps the key to a position in values, so values must follow the
		// definition's column order.
		int idx = definition.indexOf(key);
		return values[idx];
	}

	/**
	 * Gets the array of values in this object
	 *
	 * @return
	 */
	Object[] getValues() {
		// This is the live array, not a copy: changing an element changes this entity.
		return values;
	}

	/**
	 * Updates a value from a field of the object
	 *
	 * @param key
	 *            the key for the field
	 * @param value
	 *            the new corresponding value
	 */
	protected void set(Object key, Object value) {
		int idx = definition.indexOf(key);
		values[idx] = value;
	}

	/**
	 * Assigns the entity definition
	 *
	 * @param definition
	 */
	void setDefinition(EntityDefinition<?> definition) {
		this.definition = definition;
	}

	/**
	 * Assigns the internal values
	 *
	 * @param values
	 */
	void setValues(Object[] values) {
		this.values = values;
	}

	@Override
	public String toString() {
		StringBuilder bld = new StringBuilder();

		// The values are read by column position, so values must hold at least as many elements as
		// getColumns() returns.
		EntityDefinition.ColumnInfo[] cols = definition.getColumns();
		for (int i = 0; i < cols.length; ++i) {
			EntityDefinition.ColumnInfo ci = cols[i];
			if (ci.primaryKey) {
				bld.append("ID:");
			}

			bld.append("(").append(ci.type).append(")");

			bld.append(ci.name).append("=").append(values[i]).append("\n");
		}

		return bld.toString();
	}
}
