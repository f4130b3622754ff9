package ch.dorlevan.persistence;

import java.util.List;

/**
 * An interface for entity manager implementations
 *
 *
 */
public interface Repository<T> {

	/**
	 * Gets a list of objects applying conditions
	 *
	 * @param crit
	 *            contains the conditions to fulfill
	 * @return the list of entities that match the given criteria
	 */
	public List<T> find(Query crit);

	/**
	 * Finds an object matching a certain id
	 *
	 * @param id
	 *            the unique identifier for the element. For single-element
	 *            keys, you can use the object of the key itself; For
	 *            composite keys, you must pass an instance of the entity with
	 *            the fields matching the id values.
	 * @return the instance of the object if any, null otherwise
	 */
	public T findById(Object id);

	/**
	 * Gets the identity instance of an object
	 *
	 * @return an instance with the right id value for use outside current the
	 *         transaction
	 */
	public T insert(T entity);

	/**
	 * Creates a new entity
	 *
	 * @return
	 */
	public T createEntity();

	/**
	 * Retrieves the Class of the managed type
	 *
	 * @return The associated Class
	 */
	public Class<?> getEntityClass();

	/**
	 * Creates a new criteria for this repository
	 *
	 * @return
	 */
	public Criterion<T> newCriteria();

	/**
	 * Creates or rebuilds the repository mapping in memory or persistent store
	 */
	public void rebuild();

	/**
	 * Registers an object in the repository without storing it. Useful when
	 * calling insert() is considered an expensive operation and it can be
	 * deferred or even ignored. Do not assume that this object is already
	 * stored, but the identity instance returned by the insert() method should
	 * be used to perform future operations
	 *
	 * @param entity
	 */
	void cache(T entity);

	/**
	 * Registers an object in the repository using a key other than its own id.
	 * Useful when the same object can be reached by multiple keys. The user
	 * must cache() the object with its own id before!
	 *
	 * @param key
	 * @param entity
	 */
	void cacheById(Object key, T entity);

	/**
	 * Sets an entity as referenced from another
	 */
	void setRelated(T entity, List<T> others);

	/**
	 * Resets the repository as if it is empty
	 */
	void reset();

	/**
	 * Deletes a set of entities using a filter
	 */
	void delete(Query query);

	/**
	 * Deletes all elements in the repository
	 */
	void truncate();

	/**
	 * Deletes an entity by its id
	 */
	void deleteById(Object key);

	/**
	 * Persists pending data
	 */
	void flush();

	/**
	 * Discards an entity
	 */
	void discard(T entity);

	/**
	 * Finds all elements in the repository
	 */
	List<T> findAll();

	/**
	 * Matches entities that are part of the instance
	 * 
	 * @param entity
	 * @return
	 */
	List<T> findChildren(T entity);

	/**
	 * Finds all entities that reference another
	 * 
	 * @param entity
	 * @return
	 */
	List<T> findReferences(T entity);

	/**
	 * Creates the table for the entities
	 */
	void createTable();
}
