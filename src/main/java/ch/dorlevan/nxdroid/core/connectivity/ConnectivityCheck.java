/*
 * Contract for one connectivity check: the runner sets the network type, then calls start, run and
 * stop in that order, and reads getErrors afterward.
 */
package ch.dorlevan.nxdroid.core.connectivity;

import ch.dorlevan.nxdroid.core.model.ConnectivityType;

import java.util.List;

public interface ConnectivityCheck {

	public abstract void start();

	public abstract void setNetworkType(ConnectivityType networkType);

	public abstract void run() throws InterruptedException;

	public abstract void stop();

	public abstract List<ConnectivityError> getErrors();

}
