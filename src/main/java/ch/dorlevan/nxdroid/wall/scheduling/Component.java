/*
 * Marker interface with no methods, implemented by ContextHolder and ComponentHolder.
 */
package ch.dorlevan.nxdroid.wall.scheduling;

public interface Component {
}
