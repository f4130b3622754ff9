/*
 * Builds column metadata for an Entity subclass by reflecting over its fields once in the
 * constructor, then serves that metadata and moves value arrays in and out of entities. Entity
 * values arrays, the defaults array and the arrays built by idToValues are all indexed by the
 * column positions fixed here. The methods that move value arrays hand out or store shallow
 * copies, except wrapValues, setValuesDirect and getRawValues, which share the array itself.
 */
package ch.dorlevan.persistence;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * A helper class to generate an accessor from analyzing an Entity
 *
 *
 * @param <T>
 *            The database entity
 */
public final class ReflectiveDefinition<T extends Entity> implements
		EntityDefinition {

	private Class<T> entityClass;

	private ColumnInfo[] columns;

	private int[] idIndexes;

	private Object[] defaults;

	/**
	 * Maps each column's key, the value of its static annotated field, to its position; indexOf
	 * and getColumnName throw a NullPointerException on unboxing when a key is absent.
	 */
	private HashMap<Object, Integer> indexMap = new HashMap<Object, Integer>();

	/**
	 * Constructor
	 *
	 * @param cls
	 */
	public ReflectiveDefinition(Class<T> cls) {
		super();

		try {

			this.entityClass = cls;

			LinkedList<Column> cols = new LinkedList<Column>();
			LinkedList<Integer> inds = new LinkedList<Integer>();

			Field[] fields = cls.getDeclaredFields();

			// c counts only annotated fields, so positions follow the order getDeclaredFields
			// returns; fields ID (primary key), helper (not annotated) and NAME give ID to 0, NAME
			// to 1 and idIndexes [0].
			for (int i = 0, c = 0, len = fields.length; i < len; ++i) {
				Field f = fields[i];
				f.setAccessible(true);

				Column col = f.getAnnotation(Column.class);
				if (col != null) {
					// Reading with a null target works only for static fields; an instance field
					// throws here, and the exception is rethrown below wrapped in a
					// RuntimeException.
					Object key = f.get(null);
					indexMap.put(key, c);

					cols.add(col);
					if (col.primaryKey()) {
						inds.add(c);
					}

					++c;
				}
			}

			columns = new ColumnInfo[cols.size()];
			for (int i = 0; i < cols.size(); ++i) {
				ColumnInfo ci = new ColumnInfo();
				ci.type = ColumnType.typeOf(cols.get(i));
				ci.name = cols.get(i).name();
				ci.primaryKey = cols.get(i).primaryKey();
				ci.extra = cols.get(i).extra();
				ci.indexes = cols.get(i).index();

				columns[i] = ci;
			}

			// Sized by the number of distinct keys and left with every slot null, so newEntity and
			// resetToDefaults give entities whose values are all null.
			defaults = new Object[indexMap.size()];

			idIndexes = new int[inds.size()];
			for (int i = 0; i < idIndexes.length; ++i) {
				idIndexes[i] = inds.get(i);
			}

		} catch (Exception ex) {

			throw new RuntimeException(ex);
		}
	}

	@Override
	public final void assignValues(Object[] values, Object ent) {
		assignCopy(values, (Entity) ent);
	}

	@Override
	public final void copyValues(Object dst, Object src) {
		Entity dstChk = (Entity) dst;
		Entity srcChk = (Entity) src;

		dstChk.setValues(copyArray(srcChk.getValues()));
	}

	@Override
	public final Object entityFrom(Object[] values) {
		return wrapAsEntity(values);
	}

	@Override
	public final ColumnInfo[] getColumns() {
		return columns;
	}

	@Override
	public final int[] getIdIndexes() {
		return idIndexes;
	}

	@Override
	public final String getTableName() {
		return entityClass.getSimpleName();
	}

	@Override
	public final Object[] copyValuesOf(Object from) {
		Entity e = (Entity) from;

		return copyArray(e.getValues());
	}

	@Override
	public final Object newEntity() {
		return createDefault();
	}

	@Override
	public final Object getValue(Object from, int fieldIndex) {
		Entity e = (Entity) from;

		return e.getValues()[fieldIndex];
	}

	@Override
	public final Object wrapValues(Object[] values) {
		return wrapNoCopy(values);
	}

	@Override
	public final int indexOf(Object key) {
		return indexMap.get(key);
	}

	@Override
	public final Object[] idToValues(Object value) {
		// Only an object of exactly the entity class counts as a full id; for a plain key with
		// idIndexes [0] and two columns, 42 becomes [42, null]. A null value throws from getClass.
		if (value.getClass() == entityClass) {
			Entity inst = (Entity) value;
			return copyArray(inst.getValues());
		} else {
			if (idIndexes.length != 1) {
				throw new IllegalArgumentException(
						"Invalid id object: " + value.toString());
			}

			Object[] val = new Object[indexMap.size()];
			val[idIndexes[0]] = value;

			return val;
		}
	}

	/**
	 * Copies the array of data into an existing entity
	 *
	 * @param values
	 * @param ent
	 */
	private static void assignCopy(Object[] values, Entity ent) {
		ent.setValues(copyArray(values));
	}

	/**
	 * Copies an array of data
	 *
	 * @param values
	 * @return
	 */
	private static Object[] copyArray(Object[] values) {
		// Shallow: the new array holds the same element objects as the source.
		Object[] cpy = new Object[values.length];

		for (int i = 0, len = values.length; i < len; ++i) {
			cpy[i] = values[i];
		}

		return cpy;
	}

	/**
	 * Create a entity representing the existing data
	 *
	 * @param values
	 * @return
	 */
	private T wrapAsEntity(Object[] values) {
		T ti = null;

		// A null array yields a null entity rather than an error.
		if (values != null) {
			try {
				// Needs a no-argument constructor that reflection can reach; any failure is
				// rethrown unchecked.
				ti = entityClass.newInstance();
				ti.setDefinition(this);

				ti.setValues(copyArray(values));
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		return ti;
	}

	/**
	 * Create a entity representing the existing data; Be careful if you do not
	 * plan to use this data in the future
	 *
	 * @param values
	 * @return
	 */
	private T wrapNoCopy(Object[] values) {
		T ti = null;

		if (values != null) {
			try {
				ti = entityClass.newInstance();
				ti.setDefinition(this);

				// The entity keeps the caller's array, so later writes through either reference
				// are seen by both.
				ti.setValues(values);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		return ti;
	}

	/**
	 * Creates a new entity using existing default values for each column
	 *
	 * @return
	 */
	private T createDefault() {
		T ti = null;

		try {
			ti = entityClass.newInstance();
			ti.setDefinition(this);

			ti.setValues(copyArray(defaults));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

		return ti;
	}

	@Override
	public final Class<?> getEntityClass() {
		return entityClass;
	}

	@Override
	public final void resetToDefaults(Object obj) {
		Entity e = (Entity) obj;

		assignCopy(defaults, e);
	}

	@Override
	public final void setValuesDirect(Object[] values, Object ent) {
		Entity e = (Entity) ent;

		e.setValues(values);
	}

	@Override
	public final Object[] getRawValues(Object obj) {
		Entity e = (Entity) obj;
		return e.getValues();
	}

	@Override
	public final String getColumnName(Object key) {
		int index = indexMap.get(key);
		return columns[index].name;
	}
}
