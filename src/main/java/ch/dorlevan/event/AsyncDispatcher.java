/*
 * Keeps a list of items and replays it to subscribers on one background thread. Every add, remove,
 * clear and subscribe call is queued as a task on a single-thread executor with an unbounded
 * queue, so tasks run one at a time in submission order. A subscribe therefore sees the list as
 * left by the mutations submitted before it. Subclasses supply dispatch, which receives each item
 * together with the subscriber's Settings2.
 */
package ch.dorlevan.event;

import ch.dorlevan.log.Logger;
import ch.dorlevan.util.Strings;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AsyncDispatcher<T> {
  protected Logger listener;
  protected ThreadPoolExecutor executor;

  /**
   * Fair read/write lock guarding items: subscribe tasks take the read side and mutations take the
   * write side.
   */
  protected ReadWriteLock lock = new ReentrantReadWriteLock(true);

  public abstract void dispatch(T item, Settings2 settings);

  protected LinkedList<T> items;

  public AsyncDispatcher(Logger logger) {
    this(logger, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
  }

  private AsyncDispatcher(Logger logger, TimeUnit aTimeUnit, LinkedBlockingQueue<Runnable> queue) {
    listener = logger;
    items = new LinkedList<T>();
    // One core and one maximum thread with zero keep-alive: the lone worker stays alive, and extra
    // tasks wait in the unbounded queue instead of being rejected.
    executor = new ThreadPoolExecutor(1, 1, 0, aTimeUnit, queue, new ThreadFactory() {
      @Override
      public final Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        t.setName("Subscriber");
        return t;
      }
    });
  }

  public final void subscribe(Settings2 settings) {
    executor.execute(new Runnable() {
      @Override
      public final void run() {
        try {
          lock.readLock().lock();
          for (T item : items) {
            dispatch(item, settings);
          }
        } catch (Exception e) {
          // A failing dispatch ends the loop for this subscriber, so the remaining items are
          // skipped, and the error goes to the logger.
          logError("Exception in a runnable of a subscriber.", e);
        } finally {
          lock.readLock().unlock();
        }
      }
    });
  }

  public final void add(T item) {
    executor.execute(new Runnable() {
      @Override
      public final void run() {
        try {
          lock.writeLock().lock();
          items.add(item);
        } finally {
          lock.writeLock().unlock();
        }
      }
    });
  }

  public final void logError(String message, Exception e) {
    this.listener.log(message + " " + Strings.describe(e));
  }

  public final void remove(T item) {
    this.executor.execute(new Runnable() {
      @Override
      public final void run() {
        try {
          lock.writeLock().lock();
          items.remove(item);
        } finally {
          lock.writeLock().unlock();
        }
      }
    });
  }

  public final void clear() {
    this.executor.execute(new Runnable() {
      @Override
      public final void run() {
        try {
          lock.writeLock().lock();
          items.clear();
        } finally {
          lock.writeLock().unlock();
        }
      }
    });
  }
}
