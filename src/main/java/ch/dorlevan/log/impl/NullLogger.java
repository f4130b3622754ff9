/*
 * Logger whose two methods discard their input, for when no output is wanted.
 */
package ch.dorlevan.log.impl;

import ch.dorlevan.log.Logger;

public final class NullLogger
  implements Logger
{
  @Override
  public final void log(String text) {}
  
  @Override
  public final void log(Throwable e) {}
}
