/*
 * Shows a permission explanation screen whose OK button works in one of two modes, chosen by its
 * label: it either requests READ_PHONE_STATE and ACCESS_FINE_LOCATION at runtime or opens this
 * app's page in the system settings. The grant result comes back to onRequestPermissionsResult,
 * which moves on when the permission is granted, offers a retry dialog, or switches to settings
 * mode once the system will no longer prompt. Only the phone state permission decides whether the
 * user may continue; location is requested alongside it, but its outcome is only logged. onResume
 * and onActivityResult recheck phone state, so returning from settings with it granted leads on to
 * MainActivity.
 */
package ch.dorlevan.nxdroid.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.icons.EventTracker;
import ch.dorlevan.nxdroid.icons.PermissionChecks;
import ch.dorlevan.nxdroid.icons.ResourceUtils;

import java.util.ArrayList;

/**
 * Asks the user for the phone state and location permissions the app needs.
 */
public class PermissionsActivity extends Activity {

    /**
     * Always this activity, set in onCreate; the exit listener and openMainActivity finish and
     * launch through it.
     */
    Activity hostActivity;
    private Button exitButton;
    private Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hostActivity = this;
        setContentView(R.layout.request_permission_activity);
        TextView description = (TextView) findViewById(R.id.description);
        String text = description.getText().toString();
        // The layout's description text is passed through ResourceUtils.resolveResourceRefs with
        // the application context before it is shown again.
        description.setText(ResourceUtils.resolveResourceRefs(getApplicationContext(), text));

        okButton = (Button) findViewById(R.id.permission_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Button btn = (Button) v;
                // The button label doubles as its mode: it reads permissions_settings only after
                // onCreate or the permanently denied branch of onRequestPermissionsResult has set
                // it, and otherwise the click requests permissions.
                if (btn.getText().equals(getResources().getString(R.string.permissions_settings))) {
                    EventTracker.sendEvent("Initial permissions", "Start settings", "The user is guided to Android app settings");
                    try {
                        Intent settingsIntent = new Intent();
                        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The package: URI with this app's package name opens the details settings
                        // screen for this app rather than a list.
                        settingsIntent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        // Request code 1 is what onActivityResult checks before rechecking the
                        // phone state permission on return.
                        startActivityForResult(settingsIntent, 1);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Only permissions not yet held are requested; for example, with phone state
                    // granted and location missing the array is just ACCESS_FINE_LOCATION, and
                    // with both held nothing is requested and the click does nothing.
                    ArrayList<String> permissions = new ArrayList<>();
                    if (!PermissionChecks.hasPhoneStatePermission(getApplicationContext())) {
                        permissions.add(Manifest.permission.READ_PHONE_STATE);
                    }
                    if (!PermissionChecks.hasFineLocationPermission(getApplicationContext())) {
                        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                    String[] permissionArray = null;
                    if (!permissions.isEmpty())
                        permissionArray = permissions.toArray(new String[permissions.size()]);
                    if (permissionArray != null) {
                        // Request code 0 is passed, but onRequestPermissionsResult does not look
                        // at the code.
                        ActivityCompat.requestPermissions(PermissionsActivity.this, permissionArray, 0);
                    }
                }
            }
        });

        AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
        // Missing preferences or an absent key count as true, so the button starts in request mode
        // unless the flag was stored as false.
        boolean showPhonePermission = appSettings.prefs == null
                || appSettings.prefs.getBoolean("permissions_show_phone_request", true);
        if(!showPhonePermission){
            //"permissions_show_phone_request" setting is set, so it's no longer necessary to show the phone
            //permission request, open app settings instead so the user can modify app permissions
            okButton.setText(getResources().getString(R.string.permissions_settings));
        }

        exitButton = (Button) findViewById(R.id.permission_exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventTracker.sendSimpleEvent("Initial permissions", "Exit");
                hostActivity.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and on every return, including from the system permission dialog
        // or the settings screen, so holding READ_PHONE_STATE alone is enough to leave this
        // screen.
        boolean hasPermission = PermissionChecks.hasPhoneStatePermission(getApplicationContext());
        if(hasPermission){
            openMainActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts as denied, so an empty or null result array, which the system delivers when the
        // request is interrupted, takes the denied path.
        int permissionResult = PackageManager.PERMISSION_DENIED;
        if(grantResults != null && grantResults.length > 0){
            // Only the first result is read; READ_PHONE_STATE is added to the request first
            // whenever it is missing, so in that case this is its outcome.
            permissionResult = grantResults[0];
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.permissions_title_denied));
        if(permissionResult == PackageManager.PERMISSION_GRANTED){
            //permission was granted by user, continue to the main activity.
            okButton.setEnabled(false);
            // Both buttons are disabled so no further request or exit can start while MainActivity
            // is being opened.
            exitButton.setEnabled(false);
            // Stores that normal request mode applies again, undoing the false stored by the
            // permanently denied branch.
            AppSettings.getInstance(getApplicationContext()).setShowPhoneRequest(true);
            if(PermissionChecks.hasFineLocationPermission(this)){
                EventTracker.sendEvent("Initial permissions", "Init app", "Init app with location permissions granted");
            } else {
                EventTracker.sendEvent("Initial permissions", "Init app", "Init app with location permissions denied");
            }
            openMainActivity();
        }else{
            //User denied the permission request.
            if(android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)){
                //permission was denied once but they could be asked again, show option to deny or allow.
                builder.setMessage(getResources().getString(R.string.permissions_info_deny_permission));
                // The grant button rebuilds the list of still missing permissions the same way as
                // the OK button and requests them again with code 0, which brings the result back
                // to this method.
                builder.setPositiveButton(getResources().getString(R.string.permissions_grant), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked grant button, open permission request.
                        ArrayList<String> permissions = new ArrayList<>();
                        if (!PermissionChecks.hasPhoneStatePermission(getApplicationContext())) {
                            permissions.add(Manifest.permission.READ_PHONE_STATE);
                        }
                        if (!PermissionChecks.hasFineLocationPermission(getApplicationContext())) {
                            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                        }
                        String[] permissionArray = null;
                        if (!permissions.isEmpty())
                            permissionArray = permissions.toArray(new String[permissions.size()]);
                        if (permissionArray != null) {
                            ActivityCompat.requestPermissions(PermissionsActivity.this, permissionArray, 0);
                        }
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.permissions_go_back), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
                builder.show();
            }else{
                //permission can no longer be requested, direct user to app settings.
                builder.setMessage(ResourceUtils.getStringById(getApplicationContext(), R.string.permissions_info_deny_permanently));
                ((Button) findViewById(R.id.permission_ok_button)).setText(getResources().getString(R.string.permissions_settings));
                // Persists the choice of settings mode for later visits to this screen.
                AppSettings.getInstance(getApplicationContext()).setShowPhoneRequest(false);
                builder.setPositiveButton(getResources().getString(R.string.permissions_settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EventTracker.sendEvent("Initial permissions", "Start settings", "The user is guided to Android app settings");
                        try {
                            Intent settingsIntent = new Intent();
                            settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            settingsIntent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            // Same settings launch as the OK button; request code 1 routes the
                            // return through onActivityResult.
                            startActivityForResult(settingsIntent, 1);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.permissions_go_back), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
                builder.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1){ //"1" is the request code used to open the settings.
            boolean permissionGranted = PermissionChecks.hasPhoneStatePermission(getApplicationContext());
            if (permissionGranted){
              openMainActivity();
            }
        }
    }

    /**
     * Marks in app settings that the activity should be shown, then clears the application's
     * initialized flag, which SectionActivity's onCreate checks before letting any section other
     * than MainActivity open.
     */
    private void openMainActivity(){
        AppSettings.getInstance(getApplicationContext()).setShouldShowActivity(true);
        ((NxDroidApp) this.getApplication()).initialized.set(false);
        Intent mainActivityIntent = new Intent(hostActivity, MainActivity.class);
        // FLAG_ACTIVITY_SINGLE_TOP reuses a MainActivity already at the top of the task instead of
        // stacking a new one, and finishing afterwards removes this screen from the back stack.
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        hostActivity.startActivity(mainActivityIntent);
        hostActivity.finish();
    }
}
