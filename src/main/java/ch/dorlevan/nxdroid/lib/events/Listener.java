package ch.dorlevan.nxdroid.lib.events;

/**
 * Common type of the library listeners that the event dispatchers hold.
 */
public interface Listener {
}
