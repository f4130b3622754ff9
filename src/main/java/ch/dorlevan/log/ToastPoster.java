/*
 * Lazy singleton that shows short toasts on the main thread from any thread. init must store a
 * context before getInstance is called, or getInstance throws IllegalStateException. showToast
 * posts a runnable to a Handler on the main looper. That runnable builds the toast with the static
 * context and swallows any exception.
 */
package ch.dorlevan.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastPoster {
  private static Context appContext = null;

  private static volatile ToastPoster instance = null;

  public static ToastPoster getInstance() {
    if (appContext == null) {
      throw new IllegalStateException();
    }
    // Double-checked creation: the volatile field makes the finished instance visible to other
    // threads.
    if (instance == null) {
      synchronized (ToastPoster.class) {
        if (instance == null) {
          instance = new ToastPoster();
        }
      }
    }

    return instance;
  }

  public static void init(Context context) {
    synchronized (ToastPoster.class) {
      appContext = context;
    }
  }

  private Handler mainHandler;

  public ToastPoster() {
    mainHandler = new Handler(Looper.getMainLooper());
  }

  public final void showToast(String text) {
    this.mainHandler.post(new ToastRunnable(text));
  }

  private final class ToastRunnable implements Runnable {
    private String message;

    ToastRunnable(String text) {
      this.message = text;
    }

    public final void run() {
      try {
        Toast.makeText(appContext, this.message, Toast.LENGTH_SHORT).show();
      } catch (Exception e) {
      }
    }
  }
}
