package ch.dorlevan.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static field of an {@link Entity} as a column; the field's value is the key the entity
 * uses for get and set, and the annotation describes the column for {@link ReflectiveDefinition}.
 *
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

	/**
	 * Types a column can hold
	 */
	public enum Type {
		String, Integer, Long, Boolean, Double
	}

	/**
	 * Column name
	 */
	String name();

	/**
	 * Column type
	 */
	Type type();

	/**
	 * Whether the column is (part of) the primary key
	 */
	boolean primaryKey() default false;

	/**
	 * Constraint info for the column
	 */
	String extra() default "";

	/**
	 * Names of the indexes the column belongs to, separated by ';'
	 */
	String index() default "";
}
