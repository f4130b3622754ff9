/*
 * Wraps another Repository and holds entities in memory until a flush, or an operation that needs
 * the store, pushes them through the delegate's cache method. With a single-column key the dao is
 * indexed: entities sit in a map keyed by that column's value, so findById can look them up in
 * memory first. Otherwise they queue in a list that each flush empties. Queries, deletes by query
 * and relation lookups first push the held entities out. Methods that read or replace the map or
 * list take lock.
 */
package ch.dorlevan.persistence.sqlite;

import ch.dorlevan.persistence.Criterion;
import ch.dorlevan.persistence.Entity;
import ch.dorlevan.persistence.EntityDefinition;
import ch.dorlevan.persistence.Query;
import ch.dorlevan.persistence.Repository;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Data Objects for Sqlite that pile up instances in a cache before any
 * operation is performed on the underlying Database.
 *
 *
 * @param <T>
 */
public class BaseCacheDao<T extends Entity> implements Repository {

	protected Repository<T> delegate;

	protected Object lock = new Object();

	protected EntityDefinition<T> accessor;

	protected int keyIndex;

	/**
	 * Used only when indexed; it holds one entity per key value, so a second entity with the same
	 * key replaces the first.
	 */
	protected Map<Object, T> entities = new HashMap<Object, T>();

	/**
	 * Used only when not indexed; it keeps insertion order and keeps duplicates.
	 */
	protected List<T> pending = new LinkedList<T>();

	protected Transaction transaction;

	/**
	 * Zero or a negative value turns off the automatic flush in addEntity.
	 */
	protected int limit;

	protected boolean indexed;

	/**
	 * Constructor
	 *
	 * @param transaction
	 * @param descriptor
	 * @param delegate
	 *
	 * @param limit
	 *            The maximum number of cached items
	 */
	public BaseCacheDao(Transaction transaction,
			EntityDefinition<T> descriptor, Repository<T> delegate, int limit) {

		if (descriptor.getIdIndexes().length == 1) {
			this.indexed = true;
			this.keyIndex = descriptor.getIdIndexes()[0];
		} else {
			this.indexed = false;
		}

		this.transaction = transaction;
		this.accessor = descriptor;
		this.delegate = delegate;
		this.limit = limit;
	}

	@Override
	public List<T> find(Query crit) {
		synchronized (lock) {
			syncEntities();

			return delegate.find(crit);
		}
	}

	@Override
	public final void createTable() {
		// Held entities are written before the table is created, whereas reset, truncate and
		// rebuild drop them unsaved.
		flushAll();

		delegate.createTable();
	}

	public void setRelated(T parent, List<T> child) {
		syncEntities();

		delegate.setRelated(parent, child);
	}

	public void cacheById(Object id, T entity) {
		synchronized (lock) {
			if (indexed) {

				// When the id is already cached, the caller's entity receives a copy of the cached
				// values and nothing reaches the delegate.
				T good = getCached(id);
				if (good != null) {
					Object[] values = accessor.copyValuesOf(good);
					accessor.assignValues(values, entity);
				} else {
					delegate.cacheById(id, entity);

					good = delegate.insert(entity);
					// Cached under the key read from the returned instance, not under the id
					// passed in.
					cachePut(good);
				}
			} else {
				flushAll();

				delegate.cacheById(id, entity);
			}
		}
	}

	public T insert(T entity) {
		return delegate.insert(entity);
	}

	public T findOrLoad(Object id) {
		synchronized (lock) {
			T entity = null;

			if (indexed) {
				entity = getCached(id);
				if (entity != null) {
					// A cache hit still passes through delegate.insert, so the caller gets the
					// instance that method returns rather than the cached object.
					entity = delegate.insert(entity);
				} else {
					entity = delegate.findById(id);
					if (entity != null) {
						cachePut(entity);

						entity = delegate.insert(entity);
					}
				}
			} else {
				flushAll();

				entity = delegate.findById(id);
			}

			return entity;
		}
	}

	public List<T> referencesOf(T obj) {
		syncEntities();

		return delegate.findReferences(obj);
	}

	public void flushAll() {
		synchronized (lock) {

			if (indexed) {
				transaction.beginTransaction();

				// The container is swapped before the writes begin, so entities leave this cache
				// even if a delegate call throws.
				Map<Object, T> copy = entities;
				entities = new HashMap<Object, T>();

				try {

					for (Entity e : copy.values()) {
						delegate.cache((T) e);
					}

					transaction.setTransactionSuccessful();
				} finally {
					transaction.endTransaction();
				}
			} else {
				transaction.beginTransaction();
				List<T> copy = pending;
				pending = new LinkedList<T>();

				try {
					for (T e : copy) {
						delegate.cache((T) e);
					}

					transaction.setTransactionSuccessful();
				} finally {
					transaction.endTransaction();
				}
			}
		}
	}

	@Override
	public final void reset() {
		clearCache();

		delegate.reset();
	}

	@Override
	public void delete(Query crit) {
		synchronized (lock) {
			flushAll();

			delegate.delete(crit);
		}
	}

	@Override
	public final void truncate() {
		clearCache();

		delegate.truncate();
	}

	/**
	 * Adds an entity to the cache. Depending on the Dao configuration, it could
	 * be present only in memory until a flush() or another operation requiring
	 * the SQL database is called. A combination of this method and flush() can
	 * be very useful when you do not wanna issue one transaction per entity but
	 * rather a massive rebuild.
	 *
	 * @param obj
	 */
	public void addEntity(T obj) {
		synchronized (lock) {
			if (indexed) {
				// The check runs before the new entity is stored: with limit 3, the fourth call
				// flushes the first three and then holds the fourth alone.
				boolean chk = limit > 0 && limit <= entities.size();
				if (chk) {
					flushAll();
				}

				cachePut(obj);
			} else {
				boolean chk = limit > 0 && pending.size() >= limit;
				if (chk) {
					flushAll();
				}

				pending.add(obj);
			}
		}
	}

	@Override
	public final void deleteById(Object id) {
		synchronized (lock) {
			if (indexed) {
				// Drops the cached instance without flushing it, so changes held only in memory
				// are not written; obj is null when the id was not cached.
				T obj = cacheRemove(id);
				delegate.discard(obj);

				delegate.deleteById(id);
			} else {
				flushAll();
				delegate.deleteById(id);
			}
		}
	}

	/**
	 * Removes an instance from the cache
	 *
	 * @param obj
	 * @return
	 */
	private T cacheRemove(Object obj) {
		Object key = toKey(obj);

		synchronized (lock) {
			return entities.remove(key);
		}
	}

	protected final T getCached(Object key) {
		key = toKey(key);
		T found = null;

		synchronized (lock) {
			found = entities.get(key);
		}

		return found;
	}

	@Override
	public final void rebuild() {
		clearCache();

		delegate.rebuild();
	}

	/**
	 * Put an Entity into the map
	 *
	 * @param obj
	 */
	protected final void cachePut(T obj) {
		Object key = toKey(obj);

		synchronized (lock) {
			entities.put(key, obj);
		}
	}

	/**
	 * Finds the key to store an object as
	 *
	 * @param key
	 * @return
	 */
	protected final Object toKey(Object key) {
		if (key instanceof Entity) {
			// Entities are reduced to the value of their key column; any other object is taken as
			// a key already. Only indexed paths reach this method, so keyIndex has been set
			// whenever it is used.
			key = accessor.getValue((T) key, keyIndex);
		}

		return key;
	}

	@Override
	public final void flush() {
		flushAll();

		delegate.flush();
	}

	public final T newEntity() {
		return delegate.createEntity();
	}

	@Override
	public List<T> findAll() {
		syncEntities();
		return delegate.findAll();
	}

	private List<T> findChildren(T obj) {
		syncEntities();

		return delegate.findChildren(obj);
	}

	public final void syncEntities() {
		synchronized (lock) {
			if (indexed) {
				transaction.beginTransaction();

				try {
					// Entities are written but stay cached, unlike in flushAll; the values are
					// copied into a list first, so the loop does not iterate the live map.
					LinkedList<T> items = new LinkedList<T>(entities.values());
					for (T ti : items) {
						delegate.cache((T) ti);
					}

					transaction.setTransactionSuccessful();
				} finally {
					transaction.endTransaction();
				}
			} else {
				flushAll();
			}
		}
	}

	/**
	 * Clean all pending instances without saving
	 */
	public final void clearCache() {
		synchronized (lock) {
			if (indexed) {
				entities = new HashMap<Object, T>();
			} else {
				pending = new LinkedList<T>();
			}
		}
	}

	@Override
	public final Class<?> getEntityClass() {
		return accessor.getEntityClass();
	}

	@Override
	public Criterion<T> newCriteria() {
		return delegate.newCriteria();
	}

	/**
	 * The raw Repository methods from here on cast their arguments to T and forward them to the
	 * typed methods above.
	 */
	@Override
	public void cacheById(Object arg0, Object arg1) {
		cacheById(arg0, (T) arg1);
	}

	@Override
	public final Object createEntity() {
		return newEntity();
	}

	@Override
	public void cache(Object arg0) {
		addEntity((T) arg0);
	}

	@Override
	public Object findById(Object arg0) {
		return findOrLoad(arg0);
	}

	@Override
	public Object insert(Object arg0) {
		return insert((T) arg0);
	}

	/**
	 * Does nothing; entities leave this cache only through deleteById and the methods that flush
	 * or clear it.
	 */
	@Override
	public final void discard(Object arg0) {
	}

	@Override
	public final List findChildren(Object arg0) {
		return findChildren((T) arg0);
	}

	@Override
	public List findReferences(Object arg0) {
		return referencesOf((T) arg0);
	}

	@Override
	public void setRelated(Object arg0, List arg1) {
		setRelated((T) arg0, arg1);
	}
}
