/*
 * Declares a start and stop pair with no arguments and no results.
 */
package ch.dorlevan.nxdroid.wall.connector;

public interface TrafficMonitor {
  void start();

  void stop();
}
