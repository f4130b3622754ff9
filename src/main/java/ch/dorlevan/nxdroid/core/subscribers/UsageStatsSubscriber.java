package ch.dorlevan.nxdroid.core.subscribers;

import java.util.LinkedList;

/**
 * Subscriber to get notifications for change in usage stats permission.
 *
 *
 */
public class UsageStatsSubscriber extends Subscriber<UsageStatsSubscriber.Listener> {
    public static enum Message {USAGE_STATS_CHANGE};

    public interface Listener {
        public void onUsageStatsChanged(final String association);
    }

    /**
     * Notify listeners of a change in the actual state of usage stats permission.
     * @param association
     */
    public final synchronized void publish(final String association) {
        final LinkedList<Listener> listeners = this.listeners;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Listener listener : listeners) {
                        listener.onUsageStatsChanged(association);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

}
