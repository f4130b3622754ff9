/*
 * Turns the bounded deque into a last-in, first-out blocking queue. Every queue insertion is
 * redirected to the front, and the inherited take, poll and peek also work at the front, so the
 * newest element leaves first.
 */
package ch.dorlevan.nxdroid.core.geo;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class BoundedBlockingQueue<E> extends LinkedBoundedDeque<E>{

	@Override
	public final boolean add(E e) {
		// Returns false when full instead of throwing as the parent's add does.
		return super.addFirst(e);
	}

	@Override
	public final boolean offer(E e) {
		return super.addFirst(e);
	}

	@Override
	public final boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
		return super.offerFirstTimed(e, timeout, unit);
	}

	@Override
	public final void put(E e) throws InterruptedException {
		if (e == null) {
			throw new NullPointerException(); 
		}
		final ReentrantLock reentrantLock = this.lock;
		reentrantLock.lock();
		try {
			// Waits while all 50 slots are full; linkFirst requires the lock, which is held here.
			while (!super.linkFirst(e)){
				super.notFull.await();
			}
		} finally {
			reentrantLock.unlock();
		}
	}
	
}
