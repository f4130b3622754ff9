/*
 * Single check that decides whether a given hash code is allowed.
 */
package ch.dorlevan.nxdroid.core.model;

public interface Filter {
	boolean isAllowed(int hashCode);
}
