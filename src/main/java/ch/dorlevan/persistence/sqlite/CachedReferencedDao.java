/*
 * Keeps entities that are looked up by key or by reference in front of an SQLite table, with a
 * limit of 15 and with state and lock inherited from BaseCacheDao. With a single id column
 * (indexed), entities live in the keyed map, and referencesOf answers from that map, reloading
 * from the delegate when nothing in memory matches. Otherwise new entities queue in pending and
 * are flushed once the limit is reached. Key lookups flush or consult the cache before they reach
 * the delegate, while query-based insert, delete, find and criteria throw IllegalStateException.
 */
package ch.dorlevan.persistence.sqlite;

import android.util.Log;

import ch.dorlevan.persistence.Criterion;
import ch.dorlevan.persistence.Entity;
import ch.dorlevan.persistence.EntityDefinition;
import ch.dorlevan.persistence.Query;
import ch.dorlevan.persistence.Repository;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Cached DAO for entities that are looked up by their references; the cache is limited to 15 entities.
 *
 * @param <T> entity class which this DAO instance will manipulate.
 *
 */
public class CachedReferencedDao<T extends Entity> extends BaseCacheDao<T> {

	public CachedReferencedDao(final Database db, final EntityDefinition<T> definition) {
		// addEntity compares the limit of 15 with the map size in indexed mode and with the
		// pending list size otherwise.
		super(db, definition, new SqliteTable<T>(db, definition), 15);
	}

    /**
     * Only the non-null positions of keys are compared. For example, keys [5, null, "a"] against
     * values [5, 7, "b"] give k=2 and r=1, so the result is false. Keys that are all null match
     * every entity.
     */
    private boolean matchesKey(Object[] keys, T t) {
        // Values are compared by position, so keys must follow the column order of the entity
        // definition.
        Object[] objects = accessor.copyValuesOf(t);
        int k = 0;
        int r = 0;
        int n = keys.length;
        for (int i = 0; i < n; i++) {
            if (keys[i] != null) {
                k++;
                if (keys[i].equals(objects[i])) {
                    r++;
                }
            }
        }
        return r == k;
    }

	@Override
	public final T insert(Entity p) {
		throw new IllegalStateException("Method not applicable");
	}

    @Override
    public final void delete(Query query) {
        throw new IllegalStateException("Method not applicable");
    }

    @Override
    public final List<T> find(Query query) {
        throw new IllegalStateException("Method not applicable");
    }

    @Override
    public final Criterion<T> newCriteria() {
        throw new IllegalStateException("Method not applicable");
    }

    /**
     * The cached references are written but stay cached: every holder keeps the one instance of
     * its key, which cache() requires.
     */
    @Override
    public final void flushAll() {
        if (indexed) {
            syncEntities();
        } else {
            super.flushAll();
        }
    }

    @Override
	public final void setRelated(Entity p, List links) {
		throw new IllegalStateException("Method not applicable");
	}

    @Override
    public final void setRelated(Object parent, List links) {
        setRelated((T) parent, links);
    }

    @Override
    public final void cacheById(Object key, Object object) {
        cacheById(key, (T) object);
    }

    /**
     * Unlike the inherited behaviour, this goes through addEntity, so the limit and the mismatch
     * check apply.
     */
    @Override
    public final void cache(Object object) {
        addEntity((T) object);
    }

    @Override
    public final Object insert(Object entity) {
        return insert((T) entity);
    }

    /**
     * In indexed mode a key that is already cached is left unchanged and the delegate is not
     * called. Only an uncached key is passed on and then cached.
     */
    @Override
    public final void cacheById(Object key, T replacement) {
        synchronized (lock) {
            if (indexed) {
                T cached = getCached(key);
                if (cached == null) {
                    delegate.cacheById(key, replacement);
                    cachePut(replacement);
                }
            } else {
                flushAll();
                delegate.cacheById(key, replacement);
            }
        }
    }

    @Override
    public final T findOrLoad(Object key) {
        synchronized (lock) {
            T t;
            if (indexed) {
                t = getCached(key);
                // A miss falls through to the delegate, and only a non-null result is cached, so
                // absent keys are looked up again each time.
                if (t == null) {
                    t = delegate.findById(key);
                    if (t != null) {
                        cachePut(t);
                    }
                }
            } else {
                // Pending entities are written first, so the delegate can return one that was
                // added but not yet stored.
                flushAll();
                t = delegate.findById(key);
            }
            return t;
        }
    }

    /**
     * This cache keeps no indexes over its entities, so there is nothing to clear.
     */
    private void clearIndexes() {
    }

    public final void resetCache() {
        synchronized (lock) {
            // Only the map is replaced; pending entities and other inherited state are left as
            // they are.
            entities = new HashMap<Object, T>();
        }
    }

    @Override
    public final List<T> findAll() {
        // Index contents are cleared, and cached entities are written before the delegate is
        // read.
        clearIndexes();
        flushAll();
        return delegate.findAll();
    }

    @Override
    public final List<T> referencesOf(T p) {
        synchronized (lock) {
            clearIndexes();
            List<T> values;
            if (indexed) {
                LinkedList<T> list = new LinkedList<T>();
                Object[] ids = accessor.getRawValues(p);
                // The scan compares the raw values of p with the copied values of each cached
                // entity through matchesKey.
                for (T t : entities.values()) {
                    if (matchesKey(ids, t)) {
                        list.add(t);
                    }
                }
                // When nothing matches, the cache is written and cleared, and then filled with
                // exactly the loaded children. Later calls for the same references are then
                // answered from memory.
                if (list.size() == 0) {
                    values = delegate.findChildren(p);
                    flushAll();
                    clearCache();
                    for (T t : values) {
                        cachePut(t);
                    }
                } else {
                    values = list;
                }
            } else {
                values =  ((Repository) delegate).findReferences(p);
            }
            return values;
        }
    }

    @Override
    public final void addEntity(T p) {
        synchronized (lock) {
            if (indexed) {
                // Once the map holds limit entries (15 or more), the cache is flushed before the
                // new entity is considered.
                if (limit <= entities.size()) {
                    flushAll();
                }
                T cached = getCached(toKey(p));
                // An entity whose key is already cached must carry the same raw values. Null must
                // match null, and any other value must be equal. A matching duplicate is dropped
                // and the cached instance is kept.
                if (cached != null) {
                    Object[] values = accessor.getRawValues(p);
                    Object[] cache = accessor.getRawValues(cached);
                    boolean failed = false;
                    for (int i = 0, n = values.length; i < n; i++) {
                        if (values[i] == null) {
                            if (cache[i] != null) {
                                failed = true;
                                break;
                            }
                        } else if (!values[i].equals(cache[i])) {
                            failed = true;
                            break;
                        }
                    }
                    if (failed) {
                        Log.e("NxDroid", "ERROR: CachedReferencedDao");
                        Log.e("NxDroid", "ERROR: value: " + p);
                        Log.e("NxDroid", "ERROR: cached: " + cached);
                        throw new IllegalStateException("References not match. Value: " + p + " Cached: " + cached);
                    }
                } else {
                    cachePut(p);
                }
            } else {
                // Both branches append. When the list already holds limit entries, it is flushed
                // first, so at most limit entities wait at once.
                if (pending.size() < limit) {
                    pending.add(p);
                } else {
                    flushAll();
                    pending.add(p);
                }
            }
        }
    }

    @Override
    public final List<T> findReferences(Object o) {
        return referencesOf((T) o);
    }

    @Override
    public final T findById(Object key) {
		return findOrLoad(key);
	}
}
