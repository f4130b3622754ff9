/*
 * Builds a permanent notification with the plain persistent_none layout and no data; all intent
 * and channel setup comes from createBuilder.
 */
package ch.dorlevan.nxdroid.lib.notification;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import ch.dorlevan.nxdroid.core.model.PermanentNotificationType;

public final class EmptyNotification extends BaseNotification {


    @Override
    public final void loadResources() {
        smallIconId = resources.getIdentifier("notification_small_icon", "drawable", packageName);

        int dataPlanLayoutId = resources.getIdentifier("persistent_none", "layout", packageName);
        remoteViews = new RemoteViews(packageName, dataPlanLayoutId);
    }


    @Override
    protected final int getNotificationType() {
        // Type one makes createBuilder open the app's launch activity on touch and store its class
        // name.
        return PermanentNotificationType.one;
    }


    @Override
    public final Notification build() {
        NotificationCompat.Builder builder = createBuilder();
        return builder.build();
    }

    /**
     * The super constructor runs loadResources, so the layout exists before build is called.
     */
    public EmptyNotification(Context context){
        super(context);
    }
}
