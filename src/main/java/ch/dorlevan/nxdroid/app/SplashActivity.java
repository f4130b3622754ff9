/*
 * Routes each launch to the right first screen and then finishes itself. Update notification
 * actions go to UpdateActivity; otherwise the user goes to Wizard until eula_accepted is stored as
 * true, then to PermissionsActivity while READ_PHONE_STATE is missing, then to MainActivity. The
 * incoming action and extras are copied onto the forwarded intent.
 */
package ch.dorlevan.nxdroid.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import ch.dorlevan.nxdroid.icons.PermissionChecks;

public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();

        boolean actionIntent = false;
        // These four update actions are the ones UpdateActivity's updateFromIntent handles by
        // name.
        if (action != null
                && (action.equals("ACTION_UPDATE_AVAILABLE")
                || action.equals("ACTION_UPDATE_DOWNLOADING")
                || action.equals("ACTION_UPDATE_READY")
                || action.equals("ACTION_UPDATE_FAIL"))) {
            actionIntent = true;
        }

        Intent redirectIntent;
        Bundle extras = intent.getExtras();

        if (actionIntent) {
            redirectIntent = new Intent(this, UpdateActivity.class);

        } else {
            AppSettings appSettings = AppSettings.getInstance(this);
            // Null preferences count as onboarding not done, so such launches go to Wizard.
            boolean onboardingDone = appSettings.prefs != null
                    && appSettings.prefs.getBoolean("eula_accepted", false);
            if (!onboardingDone) {
                redirectIntent = new Intent(this, Wizard.class);
            } else if (!PermissionChecks.hasPhoneStatePermission(getApplicationContext())) {
                redirectIntent = new Intent(this, PermissionsActivity.class);
            } else {
                redirectIntent = new Intent(this, MainActivity.class);
            }
            // CLEAR_TOP is added only for the non-update targets.
            redirectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (action != null) {
            redirectIntent.setAction(action);
        }
        if (extras != null) {
            redirectIntent.putExtras(extras);
        }
        startActivity(redirectIntent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // The back key is consumed, so it cannot leave the splash screen while the redirect is
        // under way.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else  {
            return super.onKeyDown(keyCode, event);
        }
    }
}
