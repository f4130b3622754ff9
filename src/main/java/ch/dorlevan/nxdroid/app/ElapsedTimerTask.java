package ch.dorlevan.nxdroid.app;

import java.util.TimerTask;

/**
 * Only ever sets timerElapsed to true; nothing here resets it.
 */
final class ElapsedTimerTask extends TimerTask {

  final NxDroidApp app;

  ElapsedTimerTask(NxDroidApp app) {
    this.app = app;
  }

  // marks the application's timer as elapsed
  @Override
  public final void run() {
    app.timerElapsed = true;
  }
}
