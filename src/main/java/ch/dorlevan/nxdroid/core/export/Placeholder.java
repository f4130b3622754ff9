/*
 * Declares an empty final class with no fields or methods.
 */
package ch.dorlevan.nxdroid.core.export;

public final class Placeholder {
}
