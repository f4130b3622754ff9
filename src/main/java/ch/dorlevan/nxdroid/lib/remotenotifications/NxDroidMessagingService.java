/*
 * Handles incoming Firebase data messages that carry an action name and a JSON object of string
 * arguments. The action selects the reaction: wakeup starts NxDroidService in the foreground with
 * a wakeup extra, survey and notification send broadcasts limited to this app's own package, and
 * reload_config does nothing here. A message is dropped without effect if it lacks data, an action
 * or a non-empty arguments string, or if its arguments fail to parse.
 */
package ch.dorlevan.nxdroid.lib.remotenotifications;

import android.content.Intent;
import android.util.Log;
import android.support.v4.content.ContextCompat;

import ch.dorlevan.nxdroid.lib.service.NxDroidService;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class NxDroidMessagingService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        if (message != null) {
            Map<String, String> data = message.getData();
            if (data != null && !data.isEmpty()) {
                String action = data.get("action");
                // Arguments are flattened into a string map so the switch below can read each one
                // with a plain key lookup.
                Map<String, String> args = new HashMap<>();
                if (action != null && !action.isEmpty()) {
                    String sArgs = data.get("arguments");
                    // The action switch sits inside this check, so an action sent without
                    // arguments, such as a bare wakeup, is ignored.
                    if (sArgs != null && !sArgs.isEmpty()) {
                        try {
                            JSONObject obj  = new JSONObject(sArgs);
                            Iterator<String> iterKey = obj.keys();
                            while (iterKey.hasNext()) {
                                String key = iterKey.next();
                                // Every value is read as a string. If parsing fails partway, the
                                // error is logged and the action does not run.
                                args.put(key, obj.getString(key));
                            }
                        } catch (Exception e) {
                            Log.w("NxDroidMessagingService", "Could not parse arguments for action " + action, e);
                            return;
                        }
                        // Action names that match no case fall through silently.
                        switch (action) {
                            case "wakeup":
                                Intent intent = new Intent();
                                intent.setClassName(getApplicationContext(), NxDroidService.class.getName());
                                intent.putExtra("wakeup", true);
                                // ContextCompat chooses startForegroundService on Android 8.0 and
                                // later, where the started service has to call startForeground
                                // within a few seconds.
                                ContextCompat.startForegroundService(getApplicationContext(), intent);
                                break;
                            case "reload_config":
                                break;
                            case "survey":
                                if (args.containsKey("surveyCode")) {
                                    String sCode = args.get("surveyCode");
                                    // An empty survey code sends no broadcast, even though the key
                                    // is present.
                                    if (sCode != null && !sCode.isEmpty())
                                        sendBroadcast((new Intent()).setPackage(getApplication().getPackageName()).setAction("new_card").putExtra("SURVEY_CODE", sCode));
                                }
                                break;
                            case "notification":
                                if (args.containsKey("title") && args.containsKey("message")) {
                                    String title = args.get("title");
                                    String msg = args.get("message");
                                    Intent broadcastIntent = new Intent();
                                    // Setting the package limits delivery to receivers inside this
                                    // application.
                                    broadcastIntent.setPackage(getApplication().getPackageName());
                                    broadcastIntent.setAction("NxService.NXDROID_REMOTE_NOTIFICATION");
                                    broadcastIntent.putExtra("REMOTE_NOTIFICATION_TITLE", title);
                                    broadcastIntent.putExtra("REMOTE_NOTIFICATION_BODY", msg);
                                    sendBroadcast(broadcastIntent);
                                }
                                break;
                        }
                    }
                }
            }
        }
    }
}
