package ch.dorlevan.nxdroid.core.util.monitors;

/**
 * start and stop attach and detach the monitor. check tests the current conditions, and update
 * reloads the stored state.
 */
public interface Monitor {
  void start();
  void stop();
  void check();    // Check the conditions
  void update();   // Update the status
}
