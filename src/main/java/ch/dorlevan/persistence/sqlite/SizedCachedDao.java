package ch.dorlevan.persistence.sqlite;

import ch.dorlevan.persistence.Entity;
import ch.dorlevan.persistence.EntityDefinition;

/**
 * Cached DAO whose cache is bounded by the given 'limit'.
 *
 * @param <T> entity class Class of entity to read/write.
 *
 * @see CachedDao
 */
public class SizedCachedDao<T extends Entity> extends BaseCacheDao<T> {

    /**
     * Each instance gets its own SqliteTable on db; limit is passed through unchanged.
     */
    public SizedCachedDao(final Database db, final EntityDefinition<T> definition, int limit) {
        super(db, definition, new SqliteTable<T>(db, definition), limit);
    }

}
