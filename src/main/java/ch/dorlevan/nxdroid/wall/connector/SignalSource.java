package ch.dorlevan.nxdroid.wall.connector;

/**
 * Values are boxed so an implementation can return null for absent data.
 */
public interface SignalSource {
  Integer getRxLev();

  Long getRscp();

  Long getRsrp();

  Long getMobileBytes();
}
