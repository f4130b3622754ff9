package ch.dorlevan.nxdroid.lib.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.model.PermanentNotificationType;
import bo.com.viva.velocimetro.R;

/**
 * Base class for the different
 * permanent notifications.
 * 
 */
public abstract class BaseNotification {
    /**
     * Subclasses fill these fields in loadResources. createBuilder reads remoteViews and
     * smallIconId, so a subclass must set both there.
     */
    protected RemoteViews remoteViews;
    protected Resources resources;
    protected String packageName;
    protected Context context;
    protected int smallIconId;


    /**
     * Type one makes createBuilder always resolve the launch activity of this package as the tap
     * target.
     */
    protected abstract int getNotificationType();
    /**
     * Builds the notification to be
     * shown (a top-level notification).
     */
    public abstract Notification build();

    /**
     * Loads all resources from the context
     * running this API on.
     */
    protected abstract void loadResources();


    /**
     * Creates a new notification builder.
     *
     * <p>If the build version is at least 26 the notification
     * channel is created.</p>
     *
     * @return a new notification builder
     */
    @SuppressWarnings("deprecation")
    protected final NotificationCompat.Builder createBuilder() {
        final NotificationCompat.Builder builder;

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Channel 1: base notification Channel
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


            // The id of the base notification channel
            String baseNotificationChannelId = "ch.dorlevan.nxdroid.passive.base_notification_channel_id";

            String name = context.getString(R.string.data_plan_channel_name);
            String description = context.getString(R.string.data_plan_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(baseNotificationChannelId, name, importance);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            // Configure the notification channel.
            mChannel.setDescription(description);

            // Creating a channel that already exists only refreshes its name and description, so
            // this can run on every build. Importance and the lights and vibration settings stay
            // as first created.
            mNotificationManager.createNotificationChannel(mChannel);

            builder = new NotificationCompat.Builder(context, baseNotificationChannelId);


        } else {
            builder = new NotificationCompat.Builder(context);
        }

        String className = SettingsStore.getPermanentNotificationTouch();

        Intent targetedIntent = new Intent();

        // Use the launch activity for the empty notification or when no class name is set
        if(getNotificationType() == PermanentNotificationType.one || className.isEmpty()){
            // This is null when the package has no launcher activity. In that case className is
            // left as it was.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

            if(intent != null){
                if(intent.getComponent() != null){
                    className = intent.getComponent().getClassName();
                }else {
                    className = "";
                }

                // Remember the resolved class name
                SettingsStore.setPermanentNotificationTouch(className);
            }
        }

        // The class name is tried as an intent action first.
        targetedIntent.setAction(className);

        // If we got a class name try to find a valid Intent "targetedIntent" that would start that activity
        if(targetedIntent.resolveActivity(context.getPackageManager()) == null) {
            // Nothing handles it as an action, so it is retried as an explicit component in this
            // package.
            targetedIntent.setComponent(new ComponentName(packageName, className));
            targetedIntent.setAction(Intent.ACTION_VIEW);
            targetedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // If we dont succeed clear the class name and the intent
            if(targetedIntent.resolveActivity(context.getPackageManager()) == null) {
                // Neither form resolves. The empty name makes loadClass below fail, and a blank
                // intent becomes the tap target.
                className = "";
                targetedIntent = new Intent();
            }
        }

        // Build back stack for the opened activity
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        try {
            // This adds the declared parents of the target to the back stack. An empty or unknown
            // class name throws, and the exception is ignored, so only the target intent is added.
            Class<?> activityClass = this.getClass().getClassLoader().loadClass(className);
            stackBuilder.addParentStack(new ComponentName(context, activityClass));
        } catch (Exception e) {}

        stackBuilder.addNextIntent(targetedIntent);

        // Find the pending Intent to be associated with the click
        if (stackBuilder.getIntentCount() == 0) {
            throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
        }
        Intent[] intentArray = stackBuilder.getIntents();
        // The first intent is copied before the flags are added, so the instance held by the stack
        // builder is not changed. The flags start a fresh task above home and clear any existing
        // one.
        intentArray[0] = new Intent(intentArray[0]).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        PendingIntent pendingIntent = PendingIntent.getActivities(context, 0, intentArray, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setSmallIcon(smallIconId);
        builder.setContentIntent(pendingIntent);

        // Set the custom view
        builder.setCustomContentView(this.remoteViews);

        // Set the priority to MIN
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            builder.setPriority(Notification.PRIORITY_MIN);
        }

        return builder;
    }


    /**
     * Creates an instance for the given
     * context and immediately loads up all
     * resources.
     *
     * @param context the context
     */
    public BaseNotification(Context context) {
        this.context = context;
        this.packageName = context.getPackageName();
        this.resources = context.getResources();
        // This runs before the subclass constructor body and field initializers. A subclass field
        // with an explicit initializer would overwrite the value loadResources assigned.
        loadResources();
    }


}
