package ch.dorlevan.nxdroid.core.jobs.base;

/**
 * This class represents the base of any message for inter-actor communication.
 */
public abstract class Message {
}
