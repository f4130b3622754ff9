package ch.dorlevan.persistence;

import ch.dorlevan.util.Strings;

/**
 * Class to build SQL WHERE clauses using methods
 *
 *
 */
public final class Criterion<T> {

	private EntityDefinition<?> definition;

	/**
	 * A column key as understood by definition.getColumnName, not the column name itself.
	 */
	public Object column;

	/**
	 * The operator, the code does not check for valid operators
	 */
	public String operator;

	/**
	 * The value for the criteria
	 */
	public Object value;

	/**
	 * Constructor
	 *
	 * @param accessor
	 */
	public Criterion(EntityDefinition<?> accessor) {
		this.definition = accessor;
	}

	private void init(Object column, String op, Object value) {
		this.column = column;
		this.operator = op;
		this.value = value;
	}

	/**
	 * The builder methods leave this instance unchanged. Each returns a new Criterion sharing the
	 * definition, so a criterion from newCriteria() serves as a factory, e.g. equalTo(KEY, 5).
	 */
	public final Criterion<T> equalTo(Object column, Object value) {
		Criterion<T> crit = new Criterion<T>(definition);
		crit.init(column, "=", value);

		return crit;
	}

	/**
	 * Creates an SQL query statement
	 *
	 * @return
	 */
	public final String toSql() {
		String str;

		if (value instanceof String) {
			// quotes inside the literal are doubled to keep it a single value
			str = Strings.format("%s%s'%s'", definition.getColumnName(column),
					operator, value.toString().replace("'", "''"));
		} else if (value instanceof Boolean) {
			// Booleans are written as 1 or 0, the form SQLite stores them in. The result looks
			// like "flag=1".
			int num = ((Boolean) value).booleanValue() ? 1 : 0;
			str = Strings.format("%s%s%d", definition.getColumnName(column),
					operator, num);
		} else {
			// No spaces are added around the operator: greaterOrEqual on an age column with 18
			// gives "age>=18".
			str = Strings.format("%s%s%s", definition.getColumnName(column),
					operator, value.toString());
		}

		return str;
	}

	public final Criterion<T> greaterThan(Object column, Object value) {
		Criterion<T> crit = new Criterion<T>(definition);
		crit.init(column, ">", value);

		return crit;
	}

	public final Criterion<T> greaterOrEqual(Object column, Object value) {
		Criterion<T> crit = new Criterion<T>(definition);
		crit.init(column, ">=", value);

		return crit;
	}

	public final Criterion<T> lessThan(Object column, Object value) {
		Criterion<T> crit = new Criterion<T>(definition);
		crit.init(column, "<", value);

		return crit;
	}

	public final Criterion<T> lessOrEqual(Object column, Object value) {
		Criterion<T> crit = new Criterion<T>(definition);
		crit.init(column, "<=", value);

		return crit;
	}

	public final Criterion<T> notEqualTo(Object column, Object value) {
		Criterion<T> crit = new Criterion<T>(definition);
		crit.init(column, "<>", value);

		return crit;
	}
}
