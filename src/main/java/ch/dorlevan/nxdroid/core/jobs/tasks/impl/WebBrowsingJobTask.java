/*
 * Measures how long a URL takes to reach and to load in an off-screen WebView, recording a
 * connection delay, a transfer duration and a status for each phase. A worker thread first sends a
 * HEAD request without following redirects. If the status code is accepted, work moves to the main
 * thread, where a WebView is built, configured and told to load the URL. WebView callbacks fill
 * the shared SignalMeasurement, copy snapshots into one reused StatusEvent and post it back, and
 * onAbort dispatches on its stateCode to run the next step. A completed code, a lifecycle callback
 * or a flag change ends in finish, which fills in any phase still open and reports the result
 * once.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.dorlevan.nxdroid.core.jobs.JobExecutorAgent;
import ch.dorlevan.nxdroid.core.jobs.JobTask;
import ch.dorlevan.nxdroid.core.jobs.base.Message;
import ch.dorlevan.nxdroid.core.jobs.specs.BrowsingSpec;
import ch.dorlevan.nxdroid.core.jobs.tasks.base.range.Extent;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.SignalMeasurement;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.SignalMeasurementSnapshot;
import ch.dorlevan.nxdroid.core.model.TaskStatus;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("boxing")
public final class WebBrowsingJobTask extends JobTask {

  /**
   * Casts the base spec to BrowsingSpec at construction; onStart repeats the cast, so settings
   * reflects the spec as it stands at start.
   */
  public WebBrowsingJobTask(final JobExecutorAgent jobExecutorAgent) {
    super(jobExecutorAgent);
    this.settings = ((BrowsingSpec) this.spec);
  }


  @Override
  public final void onStart() {
    this.settings = ((BrowsingSpec) this.spec);
  }


  /**
   * Handles every message posted to this task: WebViewCreated is answered with a WebViewReady
   * carrying the current WebView, StatusEvent drives the load sequence by its stateCode, and any
   * other message is routed on unchanged.
   */
  @Override
  public final void onAbort(final Message message) {
    if (message instanceof WebViewCreated) {
      this.route(new WebViewReady(this.webView.get()));
    } else if (message instanceof StatusEvent) {
      // Keeps the latest snapshot so the completed branch and finish see the values measured so
      // far.
      this.result = ((StatusEvent) message).result;
      final int stateCode = ((StatusEvent) message).stateCode;
      // checking arrives from HeadRequestTask after an accepted HEAD response; the WebView is
      // created and set up inside a post to the main looper.
      if (stateCode == WebBrowsingJobTask.LoadCode.checking) {
        this.mainHandler.post(null);
        this.mainHandler.post(new Runnable() {
          @Override
          public void run() {
            try {
              // The view is built from the logger's context and made non-focusable and
              // non-clickable, so it serves only as a measurement surface.
              WebBrowsingJobTask.this.webView.set(new WebView(WebBrowsingJobTask.this.logger.context));
              WebBrowsingJobTask.this.webView.get().setFocusable(false);
              WebBrowsingJobTask.this.webView.get().setClickable(false);
              WebBrowsingJobTask.this.webView.get().setLongClickable(false);
              WebBrowsingJobTask.this.webView.get().setOnClickListener(null);
              WebBrowsingJobTask.this.webView.get().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

              // Posted as soon as the view exists, before its settings are applied; onAbort
              // answers it with a WebViewReady holding this instance.
              WebBrowsingJobTask.this.postMessage(new WebViewCreated());

              // LOAD_NO_CACHE, a disabled app cache and clearCache make each run fetch the page
              // over the network instead of from stored copies, which keeps timings comparable
              // between runs.
              final WebSettings webSettings = WebBrowsingJobTask.this.webView.get().getSettings();
              webSettings.setSavePassword(false);
              webSettings.setSaveFormData(false);
              webSettings.setJavaScriptEnabled(true);
              webSettings.setSupportZoom(false);
              webSettings.setAppCacheEnabled(false);
              webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
              WebBrowsingJobTask.this.webView.get().clearCache(true);

              WebBrowsingJobTask.this.webView.get().setOnTouchListener(WebBrowsingJobTask.this.touchListener);
              // From here on, a completed code is resolved with transferStatus instead of
              // connectionStatus.
              WebBrowsingJobTask.this.stage.set(WebBrowsingJobTask.ConnectionStage.Transferring);

              WebBrowsingJobTask.this.webView.get().setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(final WebView webView, final int progress) {
                  // Reports progress only when it rises and stays below 100. For example, 30
                  // followed by 20 routes only 0.3; the 1.0 Extent comes from the completion timer
                  // once loading has settled.
                  synchronized (WebBrowsingJobTask.this.lock2) {
                    if (!WebBrowsingJobTask.this.finished) {
                      if ((WebBrowsingJobTask.this.maxProgress < progress) && (progress != 100)) {
                        WebBrowsingJobTask.this.maxProgress = progress;
                        WebBrowsingJobTask.this.route(new Extent(progress / 100.0f));

                      }
                    }
                  }
                }
              });

              WebBrowsingJobTask.this.webView.get().setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                  // Each page start counts as a pending load and cancels any scheduled completion,
                  // so a redirect or follow-up page within the one-second grace period keeps the
                  // task running.
                  synchronized (WebBrowsingJobTask.this.lock2) {
                    if (!WebBrowsingJobTask.this.finished) {
                      (WebBrowsingJobTask.this.pendingLoads)++;
                      if (WebBrowsingJobTask.this.timer != null) {
                        WebBrowsingJobTask.this.timer.cancel();
                        WebBrowsingJobTask.this.timer = null;
                      }

                      // Only the first page start sets the connection values. For example, loadUrl
                      // at elapsed 1000 ms and a first start at 1250 ms give a connection delay of
                      // 250 and set transferStartTime to 1250.
                      if ((WebBrowsingJobTask.this.timing.connectionDelay == null) || (WebBrowsingJobTask.this.timing.connectionDelay < 0)) {
                        final long connectDelay = SystemClock.elapsedRealtime() - WebBrowsingJobTask.this.loadStartTime;
                        WebBrowsingJobTask.this.transferStartTime = SystemClock.elapsedRealtime();

                        WebBrowsingJobTask.this.timing.setConnectionDelay(Integer.valueOf((int) connectDelay));
                        WebBrowsingJobTask.this.timing.setConnectionStatus(TaskStatus.Ok);
                        WebBrowsingJobTask.this.timing.setFirstTimestamp(Long.valueOf(System.currentTimeMillis()));

                        WebBrowsingJobTask.this.statusEvent.result = WebBrowsingJobTask.this.timing.snapshot();
                        WebBrowsingJobTask.this.statusEvent.stateCode = WebBrowsingJobTask.LoadCode.loaded;
                        WebBrowsingJobTask.this.postMessage(WebBrowsingJobTask.this.statusEvent);
                      }
                    }
                  }
                }


                @Override
                public void onPageFinished(final WebView view, final String url) {
                  // Each finish marks the transfer Ok and overwrites the duration with the time
                  // since the first page start, so the last finish before completion sets the
                  // reported value.
                  synchronized (WebBrowsingJobTask.this.lock2) {
                    if (!WebBrowsingJobTask.this.finished) {
                      WebBrowsingJobTask.this.timing.setTransferStatus(TaskStatus.Ok);
                      WebBrowsingJobTask.this.transferDuration = SystemClock.elapsedRealtime() - WebBrowsingJobTask.this.transferStartTime;
                      WebBrowsingJobTask.this.timing.setTransferDuration(Integer.valueOf((int) WebBrowsingJobTask.this.transferDuration));

                      WebBrowsingJobTask.this.statusEvent.result = WebBrowsingJobTask.this.timing.snapshot();
                      WebBrowsingJobTask.this.statusEvent.stateCode = WebBrowsingJobTask.LoadCode.loaded;
                      WebBrowsingJobTask.this.postMessage(WebBrowsingJobTask.this.statusEvent);

                      if (WebBrowsingJobTask.this.timer != null) {
                        WebBrowsingJobTask.this.timer.cancel();
                        WebBrowsingJobTask.this.timer = null;
                      }

                      (WebBrowsingJobTask.this.pendingLoads)--;
                      // When no load is pending, completion is delayed by 1000 ms on a Timer
                      // thread; an onPageStarted within that window cancels it.
                      if (WebBrowsingJobTask.this.pendingLoads <= 0) {
                        WebBrowsingJobTask.this.pendingLoads = 0;
                        WebBrowsingJobTask.this.timer = new Timer("WebTimer");
                        WebBrowsingJobTask.this.timer.schedule(new TimerTask() {
                          @Override
                          public void run() {
                            // Sends the 100% Extent and the completed code; onAbort then finishes
                            // with transferStatus because stage is Transferring.
                            WebBrowsingJobTask.this.route(new Extent(100 / 100.0f));
                            WebBrowsingJobTask.this.statusEvent.stateCode = WebBrowsingJobTask.LoadCode.completed;
                            WebBrowsingJobTask.this.postMessage(WebBrowsingJobTask.this.statusEvent);
                          }
                        }, 1000);
                      }
                    }
                  }
                }


                @Override
                public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                  // Records the time spent up to the error. The UnknownError transfer status is
                  // written only when this timer fires, so a later page start or finish that
                  // cancels the timer also drops that status.
                  synchronized (WebBrowsingJobTask.this.lock2) {
                    if (!WebBrowsingJobTask.this.finished) {
                      WebBrowsingJobTask.this.transferDuration = SystemClock.elapsedRealtime() - WebBrowsingJobTask.this.transferStartTime;
                      WebBrowsingJobTask.this.timing.setTransferDuration(Integer.valueOf((int) WebBrowsingJobTask.this.transferDuration));

                      if (WebBrowsingJobTask.this.timer != null) {
                        WebBrowsingJobTask.this.timer.cancel();
                        WebBrowsingJobTask.this.timer = null;
                      }

                      (WebBrowsingJobTask.this.pendingLoads)--;
                      if (WebBrowsingJobTask.this.pendingLoads <= 0) {
                        WebBrowsingJobTask.this.pendingLoads = 0;
                        WebBrowsingJobTask.this.timer = new Timer("WebTimer");
                        WebBrowsingJobTask.this.timer.schedule(new TimerTask() {
                          @Override
                          public void run() {
                            WebBrowsingJobTask.this.route(new Extent(100 / 100.0f));

                            WebBrowsingJobTask.this.timing.setTransferStatus(TaskStatus.UnknownError);
                            WebBrowsingJobTask.this.statusEvent.result = WebBrowsingJobTask.this.timing.snapshot();
                            WebBrowsingJobTask.this.statusEvent.stateCode = WebBrowsingJobTask.LoadCode.completed;
                            WebBrowsingJobTask.this.postMessage(WebBrowsingJobTask.this.statusEvent);
                          }
                        }, 1000);
                      }
                    }
                  }
                }


                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                  (WebBrowsingJobTask.this.pendingLoads)--;
                  return super.shouldOverrideUrlLoading(view, url);
                }
              });
            } catch (final Exception e) {
              // Any setup failure ends the run as a transfer error; the return skips the loading
              // post, so loadUrl never runs.
              WebBrowsingJobTask.this.logger.logException("[#WebBrowsingJobTask]: " + e.getMessage(), e);
              WebBrowsingJobTask.this.timing.setTransferStatus(TaskStatus.UnknownError);
              WebBrowsingJobTask.this.statusEvent.result = WebBrowsingJobTask.this.timing.snapshot();
              WebBrowsingJobTask.this.statusEvent.stateCode = WebBrowsingJobTask.LoadCode.completed;
              WebBrowsingJobTask.this.postMessage(WebBrowsingJobTask.this.statusEvent);
              return;
            }

            // Reached only when setup succeeded; the loading code triggers loadUrl in a separate
            // main-thread post.
            WebBrowsingJobTask.this.statusEvent.stateCode = WebBrowsingJobTask.LoadCode.loading;
            WebBrowsingJobTask.this.postMessage(WebBrowsingJobTask.this.statusEvent);
          }
        });
      } else if (stateCode == WebBrowsingJobTask.LoadCode.loading) {
        this.mainHandler.post(new Runnable() {
          @Override
          public void run() {
            try {
              // loadStartTime is the base for the connection delay computed in onPageStarted.
              WebBrowsingJobTask.this.loadStartTime = SystemClock.elapsedRealtime();
              WebBrowsingJobTask.this.log("Load URL: " + WebBrowsingJobTask.this.settings.label);
              WebBrowsingJobTask.this.webView.get().loadUrl(WebBrowsingJobTask.this.settings.label);
            } catch (final Exception e) {
              WebBrowsingJobTask.this.logger.logException("[#WebBrowsingJobTask]: " + e.getMessage(), e);

              WebBrowsingJobTask.this.timing.setTransferStatus(TaskStatus.UnknownError);
              WebBrowsingJobTask.this.statusEvent.result = WebBrowsingJobTask.this.timing.snapshot();
              WebBrowsingJobTask.this.statusEvent.stateCode = WebBrowsingJobTask.LoadCode.completed;
              WebBrowsingJobTask.this.postMessage(WebBrowsingJobTask.this.statusEvent);
            }
          }
        });
      } else if (stateCode == WebBrowsingJobTask.LoadCode.completed) {
        // Picks the phase status passed to finish. The HEAD failure path arrives while the stage
        // is still Connecting; the WebView path arrives after the stage became Transferring.
        switch (this.stage.get()) {
          case Connecting:
            this.finish(this.result.connectionStatus);
            break;
          case Transferring:
            this.finish(this.result.transferStatus);
            break;
          default:
            break;
        }
      }
    } else {
      this.route(message);
    }
  }


  @Override
  public final void onChildMessage(final Message message) {}


  @Override
  public final void onChildDone() {}


  @Override
  public final void onChildStopped() {}


  @Override
  public final void onParentMessage(final Message message) {}


  /**
   * Ends the run with Timeout; finish ignores every call after the first.
   */
  @Override
  public final void onActivate() {
    this.finish(TaskStatus.Timeout);
  }


  /**
   * Ends the run with Timeout, the same as onActivate.
   */
  @Override
  public final void onResume() {
    this.finish(TaskStatus.Timeout);
  }


  /**
   * Starts the measurement on a separate thread so the blocking HEAD request does not hold up the
   * caller; the null and finished checks start it at most once and never after finish.
   */
  @Override
  public final void handleTimeout(final int arg) {
    if ((this.workerThread == null) && (!this.finished)) {
      this.log("--- WEB BROWSING START ---");
      this.workerThread = new Thread(new HeadRequestTask());
      this.workerThread.start();
    }
  }


  /**
   * A set flag ends the run as CancelledUser and a cleared flag as UnknownError.
   */
  @Override
  public final void onFlagChanged(final boolean flagged) {
    if (flagged) {
      this.finish(TaskStatus.CancelledUser);
    } else {
      this.finish(TaskStatus.UnknownError);
    }
  }


  @Override
  public final void onShutdown() {}


  private void log(final String info) {
    this.logger.log("[#WebBrowsingJobTask]: " + info);
  }


  /**
   * Runs once: the finished flag turns later calls into no-ops, and the WebView callbacks check
   * the same flag so they stop updating measurements.
   */
  private void finish(final TaskStatus forcedStatus) {
    if (!this.finished) {
      this.finished = true;

      if (this.workerThread != null) {
        this.workerThread.interrupt();
        this.workerThread = null;
      }

      // stopLoading is posted to the main looper where the WebView lives; any exception is
      // ignored, including the one thrown when no WebView exists yet and get() returns null.
      this.mainHandler.post(new Runnable() {
        @Override
        public void run() {
          if (WebBrowsingJobTask.this.webView != null) {
            try {
              WebBrowsingJobTask.this.webView.get().stopLoading();
            } catch (final Exception e) {}
          }
        }
      });

      if (this.timer != null) {
        this.timer.cancel();
        this.timer = null;
      }

      // Works on a copy of the latest snapshot, so the forced status only touches a phase that
      // never completed.
      final SignalMeasurement result = this.result.copy();

      result.setSpec(this.spec);
      if (result.initTimestamp == null) {
        result.setInitTimestamp(Long.valueOf(System.currentTimeMillis()));
      }

      // A missing connection delay means the connection phase never ended. For example,
      // initTimestamp 10000 and a current time of 12500 give forcedStatus with a delay of 2500.
      // Otherwise an open transfer phase gets forcedStatus and, if a first page start was seen, a
      // duration measured from it.
      if (result.connectionDelay == null) {
        result.setConnectionStatus(forcedStatus);
        result.setConnectionDelay(Integer.valueOf((int) (System.currentTimeMillis() - result.initTimestamp.longValue())));
      } else if (result.transferDuration == null) {
        result.setTransferStatus(forcedStatus);
        if (result.firstTimestamp != null) {
          result.setTransferDuration(Integer.valueOf((int) (System.currentTimeMillis() - result.firstTimestamp.longValue())));
        }
      }

      // The final snapshot is routed before notifyDone, so receivers get the result ahead of the
      // done signal.
      this.result = result.snapshot();
      this.route(this.result);

      this.log("--- WEB BROWSING END ---");
      this.log("--- Connection status: " + this.result.connectionStatus);
      this.log("--- Connection delay: " + this.result.connectionDelay);
      this.log("--- Transfer duration: " + this.result.transferDuration);
      this.log("--- Transfer status: " + this.result.transferStatus);

      this.notifyDone();
    }
  }

  /**
   * Posted from the main thread once the WebView exists; it carries no data.
   */
  public final static class WebViewCreated extends Message {}

  /**
   * Routed in reply to WebViewCreated with the task's current WebView; the second constructor also
   * stores an alert text in a private field.
   */
  public final static class WebViewReady extends Message {

    public final WebView webView;
    private final String message;


    public WebViewReady(final WebView webView) {
      this.webView = webView;
      this.message = "";
    }


    public WebViewReady(final WebView webView, final String alert) {
      this.webView = webView;
      this.message = alert;
    }
  }


  /**
   * Only one instance, the statusEvent field, is created and reused for every status post. Its
   * result and stateCode are read when onAbort handles it, not when it was posted.
   */
  final class StatusEvent extends Message {

    public SignalMeasurementSnapshot result;
    public int stateCode;


    private StatusEvent() {
      this.result = new SignalMeasurementSnapshot();
      this.stateCode = LoadCode.none;
    }
  };

  /**
   * The stage stays Connecting until WebView setup on the main thread switches it to Transferring;
   * the completed branch uses it to choose which status to finish with.
   */
  enum ConnectionStage {
    Connecting, // Default
    Transferring
  };

  /**
   * Int codes for StatusEvent.stateCode: checking after an accepted HEAD response, loading to call
   * loadUrl, loaded from page callbacks (onAbort only stores its result), and completed to finish.
   */
  @SuppressWarnings("unchecked")
  static final class LoadCode {

    public static final int none = 1;
    public static final int starting = 2;
    public static final int checking = 3;
    public static final int loading = 4;
    public static final int loaded = 5;
    public static final int completed = 6;


    protected LoadCode() {}


    /**
     * Returns a clone so callers cannot alter the shared array.
     */
    public static int[] values() {
      return (int[]) LoadCode.codeValues.clone();
    }

    private static final int[] codeValues = { none, starting, checking, loading, loaded, completed };
  }

  /**
   * Int states used by touchListener to remember whether a press has begun.
   */
  @SuppressWarnings("unchecked")
  private static final class TouchState {

    public static final int idle = 1;
    public static final int pressed = 2;
    public static final int moved = 3;


    protected TouchState() {}

    private static final int[] touchStates = { idle, pressed, moved };
  }

  /**
   * Probes the URL with a HEAD request without following redirects, so a redirect response counts
   * as reachable; the page itself is loaded later by the WebView.
   */
  private final class HeadRequestTask implements Runnable {

    @Override
    public void run() {
      // initTimestamp is the base finish uses for the connection delay when the WebView never
      // starts a page.
      WebBrowsingJobTask.this.timing.setInitTimestamp(Long.valueOf(System.currentTimeMillis()));

      try {
        final URL url = new URL(WebBrowsingJobTask.this.settings.label);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.setRequestMethod("HEAD");
        connection.setRequestProperty("Accept-Encoding", "");
        connection.setInstanceFollowRedirects(false);
        final int httpStatus;
        try {
          connection.connect();
          httpStatus = connection.getResponseCode();
        } finally {
          // Disconnects in finally, so the connection is released even when connect or
          // getResponseCode throws.
          connection.disconnect();
        }

        // Accepted codes move on to WebView setup; any other code, such as 404, ends the run with
        // a connection error.
        switch (httpStatus) {
          case 200: // OK
          case 300: // Multiple Choices
          case 301: // Moved Permanently
          case 302: // Moved Temporarily
          case 307: // Temporary Redirect
            WebBrowsingJobTask.this.statusEvent.stateCode = WebBrowsingJobTask.LoadCode.checking;
            WebBrowsingJobTask.this.postMessage(WebBrowsingJobTask.this.statusEvent);
            break;
          default:
            this.fail();
        }
      } catch (final Exception e) {
        WebBrowsingJobTask.this.logger.logException("[#WebBrowsingJobTask]: " + e.getMessage(), e);
        this.fail();
      }
    }


    /**
     * Marks the connection as failed and posts completed; the stage is still Connecting, so finish
     * uses connectionStatus and computes the delay from initTimestamp.
     */
    private void fail() {
      WebBrowsingJobTask.this.timing.setConnectionStatus(TaskStatus.UnknownError);
      WebBrowsingJobTask.this.statusEvent.result = WebBrowsingJobTask.this.timing.snapshot();
      WebBrowsingJobTask.this.statusEvent.stateCode = WebBrowsingJobTask.LoadCode.completed;
      WebBrowsingJobTask.this.postMessage(WebBrowsingJobTask.this.statusEvent);
    }
  };

  /**
   * label serves as the URL for both the HEAD request and loadUrl.
   */
  BrowsingSpec settings;
  /**
   * Latest snapshot received through StatusEvent; finish replaces it with the final result.
   */
  private SignalMeasurementSnapshot result = new SignalMeasurementSnapshot();
  AtomicReference<ConnectionStage> stage = new AtomicReference<ConnectionStage>(ConnectionStage.Connecting);
  long transferStartTime;
  /**
   * pendingLoads counts page starts not yet matched by a finish or error; maxProgress is the
   * highest progress value reported so far.
   */
  int pendingLoads, maxProgress;
  boolean finished = false;
  /**
   * Set on the main thread in the checking step; get() returns null until then.
   */
  public AtomicReference<WebView> webView = new AtomicReference<WebView>();
  /**
   * Guards the WebView callbacks' reads of finished and their updates to timing, pendingLoads and
   * timer.
   */
  Object lock2 = new Object();
  private Handler mainHandler = new Handler(Looper.getMainLooper());
  long loadStartTime;
  long transferDuration;
  /**
   * Completion grace timer: at most one is kept, cancelled on each page start and replaced on each
   * finish or error once no loads are pending.
   */
  Timer timer = null;
  private Thread workerThread = null;
  /**
   * Live measurement updated by HeadRequestTask and the WebView callbacks; snapshots of it travel
   * in statusEvent.
   */
  SignalMeasurement timing = new SignalMeasurement();
  WebBrowsingJobTask.StatusEvent statusEvent = new StatusEvent();
  // Consumes releases and other gestures so the page cannot be clicked
  View.OnTouchListener touchListener = new View.OnTouchListener() {

    // Set to pressed on ACTION_DOWN and never reset, so after the first press every later release
    // is consumed.
    private int touchState = WebBrowsingJobTask.TouchState.idle;


    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          this.touchState = WebBrowsingJobTask.TouchState.pressed;
          return false;
        case MotionEvent.ACTION_MOVE:
          if (this.touchState == WebBrowsingJobTask.TouchState.pressed) {
            return false;
          }
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
          if (this.touchState == WebBrowsingJobTask.TouchState.pressed) {
            return true;
          }
          break;
        default:
          break;
      }
      return true;
    }
  };
}
