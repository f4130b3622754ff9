package ch.dorlevan.persistence.sqlite;

import ch.dorlevan.persistence.Entity;
import ch.dorlevan.persistence.EntityDefinition;

/**
 * Default Cached DAO implementation; uses a cache for the whole set of entities.
 *
 * @param <T> entity class Class of entity to read/write.
 */
public final class CachedDao <T extends Entity> extends EntityCache <T> {

	/**
	 * db is passed both as the Transaction and to a new SqliteTable that serves as the delegate.
	 */
	public CachedDao(final Database db, final EntityDefinition<T> definition) {
		super(db, definition, new SqliteTable<T>(db, definition));
	}

}
