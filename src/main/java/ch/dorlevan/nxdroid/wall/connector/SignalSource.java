/*
 * Provides data plan settings and a cycle start time as nullable boxed values.
 */
package ch.dorlevan.nxdroid.wall.connector;

public interface SignalSource {
  Integer getBillingDay();

  Long getDataLimit();

  Long getThreshold();

  Long getCycleStartMillis();
}
