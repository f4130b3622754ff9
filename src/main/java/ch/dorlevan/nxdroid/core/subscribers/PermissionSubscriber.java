package ch.dorlevan.nxdroid.core.subscribers;

import java.util.LinkedList;

/**
 * Subscriber to get notifications for user input on required permissions.
 *
 *
 */
public class PermissionSubscriber extends Subscriber<PermissionSubscriber.Listener> {

    public enum Message{
        READ_PHONE_STATE,
        LOCATION,
        WRITE_EXTERNAL_STORAGE}

    public interface Listener {
        public void onPermissionsResult(String[] permissions);
    }

    /**
     * Notify listeners of a change in the state of the permissions.
     * @param permissions
     */
    public final synchronized void publish(final String[] permissions) {
        final LinkedList<Listener> listeners = this.listeners;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Listener listener : listeners) {
                        listener.onPermissionsResult(permissions);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

}
