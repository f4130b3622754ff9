/*
 * Blocking FIFO queue on a doubly linked list capped at 50 elements. One ReentrantLock guards
 * head, tail and count. linkFirst and linkLast refuse inserts when full and signal notEmpty, while
 * unlinkFirst and unlink shrink the list and signal notFull, so waiting producers and consumers
 * wake each other. The public queue methods add at the tail and remove at the head. addFirst,
 * offerFirstTimed, linkFirst, lock and notFull are exposed so a subclass can insert at the front
 * under the same lock. Null elements are rejected so that a null from unlinkFirst can mean empty.
 */
package ch.dorlevan.nxdroid.core.geo;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class LinkedBoundedDeque<E> extends AbstractQueue<E> implements Serializable, BlockingQueue<E> {

	/**
	 * List cell; prev is null at the head and next is null at the tail.
	 */
	static final class Node2<E> {
		E item;
		Node2<E> prev;
		Node2<E> next;

		Node2(E x, Node2<E> p, Node2<E> n) {
			item = x;
			prev = p;
			next = n;
		}
	}

	/**
	 * Iterator that steps through the list under the lock one node at a time. It captures the next
	 * item ahead of time, so next() still returns it if that node is removed meanwhile.
	 */
	private abstract class AbstractItr implements Iterator<E> {
		Node2<E> nextNode;
		E nextItem;
		private Node2<E> lastNode;

		AbstractItr() {
			// Loads the first element at construction, so hasNext is correct before any call to
			// next.
			advance();
		}

		abstract void advance();

		public boolean hasNext() {
			return nextNode != null;
		}

		public E next() {
			final Node2<E> p;
			p = nextNode;
			if (p == null) {
				throw new NoSuchElementException();
			}
			this.lastNode = p;
			E x = nextItem;
			advance();
			return x;
		}

		public void remove() {
			// Removes the node last returned, matched by identity. A second call without an
			// intervening next throws IllegalStateException, and a node already removed elsewhere
			// is skipped because removeNode finds nothing.
			final Node2<E> p = lastNode;
			if (p == null) {
				throw new IllegalStateException();
			}
			lastNode = null;
			LinkedBoundedDeque.this.removeNode(p);
		}
	}

	/**
	 * head and tail are both null exactly when the list is empty; count tracks the linked nodes
	 * and is checked against capacity on every insert.
	 */
	private transient Node2<E> head;
	private transient Node2<E> tail;

	private transient int count;

	private final int capacity;

	/** Main lock guarding all access */
	final ReentrantLock lock = new ReentrantLock();
	/** Condition for waiting takes */
	private final Condition notEmpty = this.lock.newCondition();

	/** Condition for waiting puts */
	final Condition notFull = this.lock.newCondition();

	public LinkedBoundedDeque() {
		// The only constructor, so the capacity is always 50.
		capacity = 50;
	}

	/**
	 * Removes and returns first element, or null if empty. Call only when
	 * holding lock.
	 */
	private E unlinkFirst() {
		Node2<E> f = head;
		if (f == null)
			return null;
		Node2<E> n = f.next;
		E item = f.item;
		head = n;
		if (n == null)
			tail = null;
		else
			n.prev = null;
		--count;
		// Exactly one slot was freed, so waking one waiting producer suffices.
		notFull.signal();
		return item;
	}

	private E pollTimed(long timeout, TimeUnit unit) throws InterruptedException {
		long nanos = unit.toNanos(timeout);
		final ReentrantLock lock = this.lock;
		lock.lockInterruptibly();
		try {
			for (;;) {
				E x = unlinkFirst();
				if (x != null){
					return x;
				}
				if (nanos <= 0){
					return null;
				}
				// awaitNanos returns the time still left, so wakeups keep looping against the
				// original deadline; a timeout of 0 or less returns null at once when empty.
				nanos = this.notEmpty.awaitNanos(nanos);
			}
		} finally {
			lock.unlock();
		}
	}


	private E pollNoWait() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			return unlinkFirst();
		} finally {
			lock.unlock();
		}
	}


	/**
	 * Caller must hold the lock. The four branches cover a lone node, the head, the tail and a
	 * middle node, keeping head, tail and the neighbours' links consistent.
	 */
	private void unlink(Node2<E> x) {
		Node2<E> p = x.prev;
		Node2<E> n = x.next;
		if (p == null) {
			if (n == null) {
				head = tail = null;
			} else {
				n.prev = null;
				head = n;
			}
		} else if (n == null) {
			p.next = null;
			tail = p;
		} else {
			p.next = n;
			n.prev = p;
		}
		count--;
		notFull.signalAll();
	}


	private boolean offerTimed(E e, long timeout, TimeUnit unit) throws InterruptedException {
		if (e == null){
			throw new NullPointerException();
		}
		// Same timed loop as pollTimed but inserting at the tail; returns false if the deque is
		// still full when the time runs out.
		long nanos = unit.toNanos(timeout);
		final ReentrantLock lock = this.lock;
		lock.lockInterruptibly();
		try {
			for (;;) {
				if (linkLast(e)){
					return true;
				}
				if (nanos <= 0){
					return false;
				}
				nanos = this.notFull.awaitNanos(nanos);
			}
		} finally {
			lock.unlock();
		}
	}

	private E takeFirst() throws InterruptedException {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			E x;
			// Loops because a wakeup does not guarantee an element is still present; await
			// releases the lock while waiting and throws InterruptedException on interrupt.
			while ((x = unlinkFirst()) == null){
				notEmpty.await();
			}
			return x;
		} finally {
			lock.unlock();
		}
	}

	private boolean linkLast(E e) {
		boolean c = true;
		// Caller must hold the lock; when count has reached capacity this returns false without
		// waiting.
		if (this.count >= this.capacity) {
			c = false;
		} else {
			++this.count;
			final Node2<E> l = this.tail;
			// The old tail becomes the new node's prev; on an empty list the node becomes both
			// head and tail.
			final Node2<E> x = new Node2<E>(e, l, null);
			this.tail = x;
			if (this.head == null) {
				this.head = x;
			} else {
				l.next = x;
			}
			this.notEmpty.signal();
		}
		return c;
	}


	private E peekFirst() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// Null when empty, which element turns into NoSuchElementException.
			return (this.head == null) ? null : this.head.item;
		} finally {
			lock.unlock();
		}
	}


	private boolean offerLast(E e) {
		if (e == null){
			throw new NullPointerException();
		}
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			return linkLast(e);
		} finally {
			lock.unlock();
		}
	}


	private boolean removeItem(Object o) {
		if (o == null)
			return false;
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// Removes only the first node whose item equals o, scanning from head to tail.
			for (Node2<E> p = this.head; p != null; p = p.next) {
				if (o.equals(p.item)) {
					unlink(p);
					return true;
				}
			}
			return false;
		} finally {
			lock.unlock();
		}
	}

	final boolean removeNode(Node2<E> x) {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// Matches by identity rather than equals, so an iterator removes exactly the node it
			// returned even when equal items are present.
			for (Node2<E> p = this.head; p != null; p = p.next) {
				if (p == x) {
					unlink(p);
					return true;
				}
			}
			return false;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Links e as first element, or returns false if full.
	 */
	final boolean linkFirst(E e) {
		boolean c = true;
		// Must run with the lock held, as addFirst, offerFirstTimed and the subclass's put do.
		if (this.count >= this.capacity) {
			c = false;
		} else {
			++this.count;
			Node2<E> f = this.head;
			Node2<E> x = new Node2<E>(e, null, f);
			head = x;
			if (tail == null)
				tail = x;
			else
				f.prev = x;
			notEmpty.signal();
		}
		return c;
	}

	/**
	 * Inserts the specified element at the front of this deque, waiting up to
	 * the specified wait time if necessary for space to become available.
	 * 
	 * @param e
	 *            the element to add
	 * @param timeout
	 *            how long to wait before giving up, in units of <tt>unit</tt>
	 * @param unit
	 *            a <tt>TimeUnit</tt> determining how to interpret the
	 *            <tt>timeout</tt> parameter
	 * @return <tt>true</tt> if successful, or <tt>false</tt> if the specified
	 *         waiting time elapses before space is available
	 * @throws InterruptedException
	 *             if interrupted while waiting
	 * @throws NullPointerException
	 *             if the specified element is null
	 */
	public final boolean offerFirstTimed(E e, long timeout, TimeUnit unit)
	throws InterruptedException {
		if (e == null) {
			throw new NullPointerException(); 
		}
		long nanos = unit.toNanos(timeout);
		final ReentrantLock lock = this.lock;
		lock.lockInterruptibly();
		try {
			// Retries after each wakeup until the front insert succeeds or the remaining
			// nanoseconds reach zero.
			while (!linkFirst(e)) {
				if (nanos <= 0){
					return false;
				}
				nanos = notFull.awaitNanos(nanos);
			}
			return true;
		} finally {
			lock.unlock();
		}
	}

	public boolean add(E e) {
		if (offerLast(e)){
			return true;
		}else{
			// Unlike offer, a full deque makes add throw rather than return false.
			throw new IllegalStateException("Deque full");
		}
	}

	public final boolean addFirst(E e) {
		if (e == null){
			throw new NullPointerException();
		}
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// Returns false when full instead of throwing or waiting.
			return linkFirst(e);
		} finally {
			lock.unlock();
		}
	}

	public void clear() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// Dropping head and tail unlinks all nodes at once, and every waiting producer is
			// woken because up to 50 slots are now free.
			head = tail = null;
			count = 0;
			notFull.signalAll();
		} finally {
			lock.unlock();
		}
	}

	public boolean contains(Object o) {
		if (o == null) return false;
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			for (Node2<E> p = head; p != null; p = p.next)
				if (o.equals(p.item))
					return true;
			return false;
		} finally {
			lock.unlock();
		}
	}

	public int drainTo(Collection<? super E> c) {
		if (c == null)
			throw new NullPointerException();
		if (c == this)
			throw new IllegalArgumentException();
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// Copies every item from head to tail before resetting, so the deque is emptied only
			// after all adds to c have run; returns the number of elements moved.
			for (Node2<E> p = head; p != null; p = p.next){
				c.add(p.item);
			}
			int n = count;
			count = 0;
			head = tail = null;
			notFull.signalAll();
			return n;
		} finally {
			lock.unlock();
		}
	}

	public int drainTo(Collection<? super E> c, int maxElements) {
		if (c == null){
			throw new NullPointerException();
		}
		if (c == this){
			throw new IllegalArgumentException();
		}
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			int n = 0;
			// Takes at most maxElements from the head; a maxElements of 0 or less moves nothing
			// and returns 0.
			while (n < maxElements && head != null) {
				c.add(head.item);
				head = head.next;
				--count;
				++n;
			}
			// Clears tail if the list was drained completely, otherwise drops the new head's link
			// to a removed node.
			if (head == null)
				tail = null;
			else
				head.prev = null;
			notFull.signalAll();
			return n;
		} finally {
			lock.unlock();
		}
	}




	public E element() {
		E x = peekFirst();
		if (x == null) {
			throw new NoSuchElementException();
		}
		return x;
	}

	@Override
	public Iterator<E> iterator() {
		// Iterates from head to tail, which is FIFO order.
		return new ForwardItr();
	}

	private final class ForwardItr extends AbstractItr {
		final void advance() {
			final ReentrantLock lock = LinkedBoundedDeque.this.lock;
			lock.lock();
			try {
				nextNode = (nextNode == null) ? head : nextNode.next;
				nextItem = (nextNode == null) ? null : nextNode.item;
			} finally {
				lock.unlock();
			}
		}
	}

	public boolean offer(E e) {
		// Non-blocking: returns false when all 50 slots are taken.
		return offerLast(e);
	}

	public boolean offer(E e, long timeout, TimeUnit unit)
	throws InterruptedException {
		return offerTimed(e, timeout, unit);
	}

	public E peek() {
		return peekFirst();
	}

	public E poll() {
		return pollNoWait();
	}

	public E poll(long timeout, TimeUnit unit) throws InterruptedException {
		return pollTimed(timeout, unit);
	}

	public void put(E e) throws InterruptedException {
		if (e == null) {
			throw new NullPointerException();
		}
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// Waits without a timeout until linkLast finds a free slot. The lock is taken
			// uninterruptibly, but await still throws on interrupt.
			while (!linkLast(e)) {
				notFull.await();
			}
		} finally {
			lock.unlock();
		}
	}

	public int remainingCapacity() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// Ranges from 50 when empty down to 0 when full.
			return this.capacity - this.count;
		} finally {
			lock.unlock();
		}
	}

	public E remove() {
		E x = pollNoWait();
		if (x == null) {
			throw new NoSuchElementException();
		}
		return x;
	}

	public boolean remove(Object o) {
		return removeItem(o);
	}

	public int size() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			return this.count;
		} finally {
			lock.unlock();
		}
	}

	public E take() throws InterruptedException {
		return takeFirst();
	}

	public Object[] toArray() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// count equals the number of nodes while the lock is held, so the array is filled
			// exactly.
			Object[] a = new Object[count];
			int k = 0;
			for (Node2<E> p = head; p != null; p = p.next){
				a[k++] = p.item;
			}
			return a;
		} finally {
			lock.unlock();
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T[] toArray(T[] a) {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// A too-small array is replaced by a new one of the same component type and of size
			// count; in a larger array, the slot after the last element is set to null.
			if (a.length < count){
				a = (T[]) Array.newInstance (a.getClass().getComponentType(), count);
			}
			int k = 0;
			for (Node2<E> p = head; p != null; p = p.next){
				a[k++] = (T)p.item;
			}
			if (a.length > k) {
				a[k] = null;
			}
			return a;
		} finally {
			lock.unlock();
		}
	}

	public String toString() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// AbstractCollection.toString walks the iterator, whose advance takes this same lock
			// again. ReentrantLock allows that, and holding the lock here keeps other threads from
			// changing the list during the walk.
			return super.toString();
		} finally {
			lock.unlock();
		}
	   }

}
