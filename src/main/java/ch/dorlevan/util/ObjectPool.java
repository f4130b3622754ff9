/*
 * Bounded, synchronized LIFO pool of reusable objects, 100 by default: push drops the object when
 * the pool is full, and pop returns the most recently pushed one, or null when empty.
 */
package ch.dorlevan.util;

import java.util.ArrayList;

public final class ObjectPool<T> {
  private ArrayList<T> items;
  private int maxSize = 100;

  public ObjectPool() {
    this.items = new ArrayList<T>();
  }

  public ObjectPool(int maxSize) {
    this.maxSize = maxSize;
    this.items = new ArrayList<T>();
  }

  public final synchronized void push(T buffer2) {
    if (this.items.size() < maxSize) {
      this.items.add(buffer2);
    }
  }

  public final synchronized T pop() {
    return this.items.size() > 0 ? this.items.remove(this.items.size() - 1) : null;
  }
}
