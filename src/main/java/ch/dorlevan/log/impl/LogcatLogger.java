/*
 * Logger that writes text, and throwables turned into strings by Strings.describe, to logcat at
 * debug level under a fixed tag.
 */
package ch.dorlevan.log.impl;

import android.util.Log;

import ch.dorlevan.log.Logger;
import ch.dorlevan.util.Strings;

public final class LogcatLogger implements Logger {
  final String tag;

  public LogcatLogger(String tag) {
    this.tag = tag;
  }

  @Override
  public final void log(String text) {
    Log.d(tag, text);
  }

  @Override
  public final void log(Throwable e) {
    Log.d(tag, Strings.describe(e));
  }
}
