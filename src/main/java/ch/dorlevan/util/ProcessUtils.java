/*
 * Waits for a process to exit, with an optional timeout after which a Timer thread destroys the
 * process.
 */
package ch.dorlevan.util;

import java.util.Timer;
import java.util.TimerTask;

public final class ProcessUtils
{
  public static int waitFor(final Process aProcess, int aWaitTime)
  {
    // Integer.MIN_VALUE is returned for a null process, or when waiting is interrupted or throws.
    int answer = Integer.MIN_VALUE;
    final Timer t = new Timer();
    if (aProcess != null) {
      if (aWaitTime > 0) {
        t.schedule(new TimerTask()
        {
          public final void run()
          {
            aProcess.destroy();
            t.cancel();
          }
        }, aWaitTime);
      }
      try
      {
        answer = aProcess.waitFor();
        if (aWaitTime > 0) {
          t.cancel();
        }
      }
      catch (Exception e) {}
    }
    if (aProcess == null || aWaitTime <= 0) {
      t.cancel();
    }
    return answer;
  }
}
