package ch.dorlevan.nxdroid.app.wall.highlights;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * View that shows a placeholder, fetches its data off the UI thread, then binds it on the main
 * thread.
 */
public abstract class HighlightBase<T> extends LinearLayout {

    /**
     * Shared by all highlights, so that only one of them fetches and binds its data at a time.
     */
    private final static Semaphore loadSemaphore = new Semaphore(1);
    private ExecutorService executor;

    public HighlightBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HighlightBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Each instance has its own executor with at most one thread, so repeated load() calls on
        // one highlight run one after another. The thread ends once no task is queued.
        executor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable);
            }
        });
    }

    public abstract HighlightType getType();

    public abstract void showPlaceholder();

    public abstract T fetchData();

    public abstract void bind(T prefetchedData);

    public final synchronized void load() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks this worker until the previous highlight's bind releases the permit.
                    // If interrupted, it continues without one.
                    loadSemaphore.acquire();
                } catch (Exception e) {
                    // If acquiring fails, the data is loaded anyway.
                }
                final Handler handler = new Handler(Looper.getMainLooper());
                // Placed ahead of pending main-thread messages, so the placeholder appears before
                // the fetched data is bound.
                handler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        showPlaceholder();
                    }
                });

                final T fetchedData = fetchData();

                // The permit is held until bind finishes on the main thread, so the next
                // highlight's fetch waits for this bind.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bind(fetchedData);
                        loadSemaphore.release();
                    }
                });
            }
        };
        executor.execute(task);
    }

}
