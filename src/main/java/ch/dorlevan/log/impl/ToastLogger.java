/*
 * Logger that shows each message, or the described throwable, as a short toast through the
 * ToastPoster singleton, so ToastPoster.init must run first.
 */
package ch.dorlevan.log.impl;

import ch.dorlevan.log.Logger;
import ch.dorlevan.log.ToastPoster;
import ch.dorlevan.util.Strings;

public final class ToastLogger implements Logger {
  @Override
  public final void log(String text) {
    ToastPoster.getInstance().showToast(text);
  }

  @Override
  public final void log(Throwable e) {
    ToastPoster.getInstance().showToast(Strings.describe(e));
  }
}
