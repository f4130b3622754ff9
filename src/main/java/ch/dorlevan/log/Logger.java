/*
 * Sink for log output that takes either a text line or a throwable.
 */
package ch.dorlevan.log;

public abstract interface Logger
{
  public abstract void log(String text);
  
  public abstract void log(Throwable e);
}
