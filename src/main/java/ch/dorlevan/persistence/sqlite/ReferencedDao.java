package ch.dorlevan.persistence.sqlite;

import ch.dorlevan.persistence.Entity;
import ch.dorlevan.persistence.EntityDefinition;

/**
 * Referenced DAO backed by an SQLite table.
 *
 * @param <T> entity class Class of entity to read/write.
 */
public final class ReferencedDao<T extends Entity> extends CachedReferencedDao<T> {

	/**
	 * Same behaviour as CachedReferencedDao, but it cannot be subclassed.
	 */
	public ReferencedDao(final Database db, final EntityDefinition<T> definition) {
		super(db, definition);
	}

}
