/*
 * Decorates a Repository with an in-memory layer whose mode is chosen in the constructor. When the
 * entity has a single id column, entities are kept in a map keyed by that id, and optional sorted
 * indexes over integer columns let searchIndexed answer and-only integer queries without the
 * delegate. Otherwise entities added through cache() wait in a pending list. Writes to the
 * delegate run inside begin, setTransactionSuccessful and end calls on the Transaction. Most
 * delegate queries first drain or flush the cached entities, so the delegate sees them. The map,
 * the indexes and the pending list are guarded by one lock object.
 */
package ch.dorlevan.persistence.sqlite;

import android.util.Log;

import ch.dorlevan.persistence.Criterion;
import ch.dorlevan.persistence.Entity;
import ch.dorlevan.persistence.EntityDefinition;
import ch.dorlevan.persistence.Query;
import ch.dorlevan.persistence.Repository;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * {@link Repository} decorator that caches entities and keeps sorted in-memory indexes over integer columns.
 */
public class EntityCache<T extends Entity> implements Repository {

	private EntityDefinition<T> accessor;
	private Repository<T> delegate;
	private Transaction transaction;
    /**
     * keyIndex is the position of the id column and is used only in indexed mode, where toKey
     * reads each entity's key from it.
     */
    private int keyIndex;
    private boolean indexed;

	private Object lock = new Object();
	private Map<Object, T> entities = new HashMap<Object, T>();
	/**
	 * Maps a column to its sorted index; columns are added only through createIndex.
	 */
	private HashMap<Object, SortedIndex<IndexEntry>> indexes = new HashMap<Object, SortedIndex<IndexEntry>>();;
	/**
	 * Used only when not indexed: entities added here stay in memory until drainToDelegate writes them in
	 * one transaction.
	 */
	private List<T> pending = new LinkedList<T>();

	public EntityCache(Transaction transaction, EntityDefinition<T> accessor, final Repository<T> delegate) {
		// Indexed mode needs exactly one id column. Composite ids fall back to the pending-list
		// mode, which has no map or indexes.
		if (accessor.getIdIndexes().length == 1) {
            this.indexed = true;
            this.keyIndex = accessor.getIdIndexes()[0];
		} else {
            this.indexed = false;
		}
		this.transaction = transaction;
		this.accessor = accessor;
		this.delegate = delegate;
	}

    /**
     * Searches the index of the given column for entries matching the operator and value.
     */
    private HashSet<IndexEntry> queryIndex(Object column, String operator, Integer value) {
        // Returns null when the column has no index or the operator is not one of =, >, >=, < or
        // <=; searchIndexed then hands the whole query to the delegate.
        synchronized (lock) {
            SortedIndex<IndexEntry> index = indexes.get(column);
            if (index == null) {
                return null;
            }
            if (operator.equals("=")) {
                HashSet<IndexEntry> result = new HashSet<IndexEntry>();
                // Probe entries with a null key; they are only handed to the sorted set and never
                // hashed. subSet excludes its upper bound, so "= 5" takes the entries from 5 below 6.
                IndexEntry get = new IndexEntry(null, value);
                result.addAll(index.subSet(get, new IndexEntry(null, value + 1)));
                return result;
            } else if (operator.equals(">")) {
                HashSet<IndexEntry> result = new HashSet<IndexEntry>();
                // The probe (null, value + 1) sorts before every real entry with that value, so ">
                // 5" starts at the first entry with 6. When value is Integer.MAX_VALUE, value + 1
                // wraps to Integer.MIN_VALUE.
                result.addAll(index.tailSet(new IndexEntry(null, value + 1)));
                return result;
            } else if (operator.equals(">=")) {
                HashSet<IndexEntry> result = new HashSet<IndexEntry>();
                IndexEntry get = new IndexEntry(null, value);
                result.addAll(index.tailSet(get));
                return result;
            } else if (operator.equals("<")) {
                HashSet<IndexEntry> result = new HashSet<IndexEntry>();
                IndexEntry get = new IndexEntry(null, value);
                // The probe (null, value) sorts before all entries with the same value, so headSet
                // excludes them, as "<" requires.
                result.addAll(index.headSet(get));
                return result;
            } else if (operator.equals("<=")) {
                HashSet<IndexEntry> result = new HashSet<IndexEntry>();
                IndexEntry get = new IndexEntry(null, value + 1);
                result.addAll(index.headSet(get));
                return result;
            }
        }
        // this usage is not supported
        return null;
    }

    /**
     * Intersects two sets; a null set is ignored, and an empty one gives an empty result.
     */
    private static HashSet intersect(HashSet a, HashSet b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        HashSet result = new HashSet();
        // Membership is tested with IndexEntry.equals, which compares only the keys, by reference,
        // so entries from different indexes match when they share a key object.
        for (Object key: a) {
            if (b.contains(key)) {
                result.add(key);
            }
        }
        return result;
    }

	/**
	 * Cached entities are written before the delegate resolves references, so that it sees them.
	 */
	private List<T> cache(final T e) {
		flushEntities();
		return delegate.findReferences(e);
	}
	
	private List<T> fetchReferences(final T e) {
		flushEntities();
		return delegate.findChildren(e);
	}

    private void cachePut(T entity) {
        Object key = toKey(entity);
        synchronized (lock) {
            // logs when the key of a status entry does not match the entity's id
            if (key instanceof String) {
                String id = (String) key;
                // indexOf(...) > 0 requires the marker after the first character, so a key that
                // begins with "/Active" is not checked.
                if (id.indexOf("/Active") > 0 || id.indexOf("/Passive") > 0) {
                    Object value = accessor.getValue(entity, keyIndex);
                    if (value instanceof String && !id.equalsIgnoreCase((String) value)) {
                        Log.e("NxDroid", "ERROR: cachePut: " + id + "->" + value);
                    }
                }
            }
            // An entity already cached under this key is taken out first, with its index entries,
            // so the index holds the values of the entity put now.
            cacheRemove(key);
            // cacheRemove has just removed this key, so put normally returns null and the index
            // entries are added. Only Integer column values are indexed; an entity with null or
            // another type in an indexed column is never found by searchIndexed.
            if (entities.put(key, entity) == null) {
                for (Object column: indexes.keySet()) {
                    SortedIndex<IndexEntry> index = indexes.get(column);
                    int i = accessor.indexOf(column);
                    Object value = accessor.getValue(entity, i);
                    if (value instanceof Integer) {
                        index.add(new IndexEntry(key, (Integer)value));
                    }
                }
            }
        }
    }

    private T loadEntity(Object key) {
        synchronized (lock) {
            if (indexed) {
                T t = getCached(key);
                if (t != null) {
                    // The caller receives what delegate.insert returns for the cached entity, not
                    // the map's instance itself.
                    return delegate.insert(t);
                }
                t = delegate.findById(key);
                if (t != null) {
                    cachePut(t);
                    return delegate.insert(t);
                }
            } else {
                drainToDelegate();
                return delegate.findById(key);
            }
            return null;
        }
    }

    private T getCached(Object key) {
        Object id = toKey(key);
        synchronized (lock) {
            // logs when a cached status entry does not match its key
            if (id instanceof String) {
                String s = (String) id;
                if (s.indexOf("/Active") > 0 || s.indexOf("/Passive") > 0) {
                    T cached = entities.get(id);
                    if (cached != null) {
                        Object value = accessor.getValue(cached, keyIndex);
                        if (value instanceof String && !s.equalsIgnoreCase((String) value)) {
                            Log.e("NxDroid", "ERROR: cacheGet: " + s + "->" + value);
                        }
                    }
                }
            }
            // The map is read again after the check, so the check never changes the result.
            return entities.get(id);
        }
    }

	private void drainToDelegate() {
        synchronized (lock) {
            if (indexed) {
                transaction.beginTransaction();
                // The map is swapped only after the transaction ends; if a write throws, the
                // transaction ends without being marked successful and the entities stay cached.
                Map<Object, T> oldEntities = entities;
                try {
                    for (T e: oldEntities.values()) {
                        delegate.cache(e);
                    }
                    transaction.setTransactionSuccessful();
                } finally {
                    transaction.endTransaction();
                }
                // Only the contents of the indexes are cleared; the registered columns survive and
                // fill again as entities are cached.
                entities = new HashMap<Object, T>();
                clearIndexes();
            } else {
                transaction.beginTransaction();
                List<T> oldPending = pending;
                try {
                    for (T t: oldPending) {
                        delegate.cache(t);
                    }
                    transaction.setTransactionSuccessful();
                } finally {
                    transaction.endTransaction();
                }
                pending = new LinkedList<T>();
            }
        }
	}

    private void clearIndexes() {
        for (SortedIndex<IndexEntry> index: indexes.values()) {
            index.clear();
        }
    }

    /**
     * The entry is removed by its value and then its key, so an indexed column of a cached entity
     * must not change while it is cached. Otherwise the old entry is not found and stays in the
     * index.
     */
    private T cacheRemove(Object key) {
        Object id = toKey(key);
        synchronized (lock) {
            Entity e = entities.remove(id);
            if (e != null) {
                for (Object column : indexes.keySet()) {
                    SortedIndex<IndexEntry> index = indexes.get(column);
                    int i = accessor.indexOf(column);
                    Object value = accessor.getValue((T) e, i);
                    if (value instanceof Integer) {
                        index.remove(new IndexEntry(id, (Integer) value));
                    }
                }
            }
            return (T)e;
        }
    }

    /**
     * An entity is reduced to its id column value; any other object is already taken to be a key.
     */
    private Object toKey(Object key) {
        Object id;
        if (key instanceof Entity) {
            id = accessor.getValue((T) key, keyIndex);
        } else {
            id = key;
        }
        return id;
    }

	@Override
	public final List<T> find(final Query query) {
        synchronized (lock) {
            // After the drain the map is empty, so it then holds just the entities this query
            // returned.
            drainToDelegate();
            List<T> results = delegate.find(query);
            for (T e: results) {
                cachePut(e);
            }
            return results;
        }
	}

	@Override
	public final void createTable() {
		delegate.createTable();
	}

	@Override
	public final void cache(final Object o) {
		@SuppressWarnings("unchecked")
		T t = (T) o;
        synchronized (lock) {
            if (indexed) {
                cachePut(t);
            } else {
                // In pending mode nothing checks a size here; entities wait until the next drain.
                pending.add(t);
            }
        }
	}

	@Override
	public final void cacheById(final Object old, final Object entity) {
		@SuppressWarnings("unchecked")
		T t = (T)entity;
        synchronized (lock) {
            if (indexed) {
                T cached = getCached(old);
                // If the key is already cached, t receives a copy of the cached entity's values,
                // and neither the cache nor the delegate changes. Otherwise the delegate handles
                // the key and the inserted result is cached.
                if (cached != null) {
                    accessor.assignValues(accessor.copyValuesOf(cached), t);
                } else {
                    delegate.cacheById(old, t);
                    T inserted = delegate.insert(t);
                    cachePut(inserted);
                }
            } else {
                drainToDelegate();
                delegate.cacheById(old, t);
            }
        }
	}

	@Override
	public final void setRelated(final Object parent, final List links) {
		@SuppressWarnings("unchecked")
		T p = (T)parent;
		// Cached entities are written first, so the relations refer to stored rows.
		flushEntities();
		delegate.setRelated(p, links);
	}

	@Override
	public final void reset() {
		delegate.reset();
	}

	@Override
	public final void delete(final Query query) {
        synchronized (lock) {
            drainToDelegate();
            delegate.delete(query);
        }
	}

    public final class IndexEntry{

        public IndexEntry(Object key, Integer value) {
            this.key = key;
            this.value = value;
        }

        public Object key;
        public Integer value;

        @Override
        public final boolean equals(Object obj) {
            // Equality ignores value and compares keys by reference. Because hashCode uses the
            // key, an entry with a null key must never be hashed.
            return key == ((IndexEntry) obj).key;
        }

        @Override
        public final int hashCode() {
            return key.hashCode();
        }

    }

    public final class SortedIndex<A> extends TreeSet<IndexEntry> {
        public SortedIndex() {
            super(new Comparator<IndexEntry>() {

                @Override
                public int compare(IndexEntry a, IndexEntry b) {
                    // Orders by value, then by key, so several keys share a value and an equal key
                    // finds its entry. A probe's null key sorts before the keys of its value.
                    if (a.value < b.value) {
                        return -1;
                    }
                    if (a.value > b.value) {
                        return 1;
                    }
                    if (a.key == null || b.key == null) {
                        return a.key == b.key ? 0 : (a.key == null ? -1 : 1);
                    }
                    // Non-null keys must be mutually Comparable; other keys make this cast fail.
                    return ((Comparable) a.key).compareTo(b.key);
                }
            });
        }
    }

	/**
	 * A second call for the same column is ignored and the existing index is kept. A new index
	 * starts empty and is filled only by entities cached after this call.
	 */
	public final void createIndex(Object column) {
        try {
            if (indexes.containsKey(column)) {
                throw new IllegalStateException("Index exists");
            }

            // The new index stays empty for entities that are already cached; only later cachePut
            // calls add to it.
            SortedIndex<IndexEntry> index = new SortedIndex<IndexEntry>();
            indexes.put(column, index);
        } catch (IllegalStateException e) {}
	}

    public final List<T> searchIndexed(Query query) {
        LinkedList<Criterion> criteria = new LinkedList<Criterion>(query.andConditions);
        criteria.addAll(query.orConditions);
        // Indexes are only intersected, so or-conditions set the flag from the start.
        boolean canUseIndex = !query.orConditions.isEmpty();
        for (Criterion c: criteria) {
            // A single criterion whose value is not Integer sends the whole query to the delegate.
            if (!(c.value instanceof Integer)) {
                canUseIndex = true;
                break;
            }
        }
        if (canUseIndex) {
            // flushEntities writes the cached entities but keeps them cached, unlike
            // drainToDelegate.
            flushEntities();
            return delegate.find(query);
        }

        HashSet<IndexEntry> matches = null;
        // Only and-conditions get here; they are combined by intersecting their index results.
        for (Criterion c: criteria) {
            Object column = c.column;
            Object value = c.value;
            // An unindexed column or an unsupported operator gives null, and the query goes to the
            // delegate. For example, "age >= 18" and "level = 3" yield two key sets, and their
            // intersection is the set of matches.
            HashSet<IndexEntry> singleIndexData = queryIndex(column, c.operator, (Integer) value);
            if (singleIndexData != null) {
                if (matches != null) {
                    int m = matches.size();
                }
                int s = singleIndexData.size();
                matches = intersect(matches, singleIndexData);
            } else {
                flushEntities();
                return delegate.find(query);
            }
        }
        List<T> result = new LinkedList<T>();
        // Without criteria the result is an empty list and the delegate is not asked.
        if (matches != null) {
            for (IndexEntry entry : matches) {
                // Each matching key is loaded through loadEntity; a key that neither the cache nor
                // the delegate knows is skipped.
                T value = loadEntity(entry.key);
                if (value != null) {
                    result.add(value);
                }
            }
        }
        return result;
    }

	@Override
	public final void truncate() {
        drainToDelegate();
		delegate.truncate();
	}

	@Override
	public final void deleteById(final Object entityId) {
        synchronized (lock) {
            if (indexed) {
                // The removed entity, which is null when it was not cached, is handed to discard
                // before the row is deleted.
                T t = cacheRemove(entityId);
                delegate.discard(t);
                delegate.deleteById(entityId);
            } else {
                drainToDelegate();
                delegate.deleteById(entityId);
            }
        }
	}

	@Override
	public final void rebuild() {
        drainToDelegate();
		delegate.rebuild();
	}

	@Override
	public final void flush() {
        drainToDelegate();
		delegate.flush();
	}

    public final void flushEntities() {
        synchronized (lock) {
            if (indexed) {
                transaction.beginTransaction();
                try {
                    // The values are copied to a list, and the map stays filled after writing, so
                    // later reads still hit the cache.
                    for (T e : new LinkedList<T>(entities.values())) {
                        delegate.cache(e);
                    }
                    transaction.setTransactionSuccessful();
                } finally {
                    transaction.endTransaction();
                }
            } else {
                drainToDelegate();
            }
        }
    }

	@Override
	public final void discard(Object entity) {
	}

	@Override
	public final List<T> findAll() {
		flushEntities();
		return delegate.findAll();
	}

	@Override
	public final List<Entity> findChildren(Object o) {
		@SuppressWarnings("unchecked")
		T p = (T)o;
		return (List<Entity>)fetchReferences(p);
	}

	@Override
	public final List<T> findReferences(Object o) {
		@SuppressWarnings("unchecked")
		T p = (T)o;
		return cache(p);
	}

	@Override
	public final Class<?> getEntityClass() {
		return this.accessor.getEntityClass();
	}

	@Override
	public final Criterion<T> newCriteria() {
		return delegate.newCriteria();
	}

	@Override
	public final T findById(Object accessKey) {
		return loadEntity(accessKey);
	}

    @Override
    public final T createEntity() {
        return delegate.createEntity();
    }

	@Override
	public final T insert(Object entity) {
		// Inserts go straight to the delegate, and the result is not cached.
		return delegate.insert((T)entity);
	}

}
