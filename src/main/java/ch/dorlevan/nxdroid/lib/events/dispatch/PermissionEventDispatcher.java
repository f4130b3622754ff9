/*
 * Forwards the permission array given to onPermissionsResult, unchanged, to each
 * PermissionListener's onPermissionsRequest on the base dispatcher's worker thread.
 */
package ch.dorlevan.nxdroid.lib.events.dispatch;

import ch.dorlevan.nxdroid.core.subscribers.PermissionSubscriber;
import ch.dorlevan.nxdroid.lib.events.Event;
import ch.dorlevan.nxdroid.lib.events.EventDispatcher;
import ch.dorlevan.nxdroid.lib.events.Listener;
import ch.dorlevan.nxdroid.lib.events.listener.PermissionListener;

public final class PermissionEventDispatcher
		extends EventDispatcher implements PermissionSubscriber.Listener {

	public enum PermissionEventType {
		PERMISSIONS
	}

	@Override
	public final void dispatch(Listener listener, Event event) {
		// The event type is not checked, so every event is read as a permission event; a missing
		// extra reaches the listener as null.
		String[] missingPermissions =
				(String[]) (String[]) event.getExtra("permission");
		PermissionListener permissionListener = (PermissionListener) listener;
		permissionListener.onPermissionsRequest(missingPermissions);
	}

	@Override
	public final void onPermissionsResult(String[] grantedPermissions) {
		Event event = new Event(PermissionEventType.PERMISSIONS);
		event.putExtra("permission", grantedPermissions);
		subscribe(event);
	}
}
