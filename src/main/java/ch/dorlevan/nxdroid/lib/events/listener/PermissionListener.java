package ch.dorlevan.nxdroid.lib.events.listener;

import ch.dorlevan.nxdroid.lib.events.Listener;

/**
 * Hears the permissions that the engine asks for.
 * Its methods do nothing; a listener overrides those it needs.
 */
public abstract class PermissionListener implements Listener {
	public void onPermissionsRequest(String[] permissions) {
	}
}
