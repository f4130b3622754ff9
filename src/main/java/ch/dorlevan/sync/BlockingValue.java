/*
 * Passes one value from a setting thread to waiting threads. setValue stores the value and raises
 * the ready flag under the lock, waking all waiters, and awaitValue blocks until the flag is set.
 */
package ch.dorlevan.sync;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds a single value that one thread sets and other threads wait for.
 */
public final class BlockingValue<T> {
	T value;
	Object lock;
	AtomicBoolean ready = new AtomicBoolean();

	public BlockingValue() {
		reset();
	}

	public void reset() {
		this.value = null;
		this.lock = new Object();
		this.ready.set(false);
	}

	public final void setValue(T value) {
		synchronized (lock) {
			this.value = value;
			this.ready.set(true);
			this.lock.notifyAll();
		}
	}

	public final T awaitValue() throws InterruptedException {
		synchronized (lock) {
			// Rechecking ready guards against spurious wakeups.
			while (!this.ready.get()) {
				this.lock.wait();
			}
		}
		return this.value;
	}
}
