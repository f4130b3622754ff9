/*
 * Base activity for app sections: it redirects to MainActivity while the application is
 * uninitialized, and it shows the last server error in a dialog when the user returns after time
 * away. onPause schedules a task in the application's shared timer fields, onResume cancels it and
 * clears timerElapsed, and onRestart, which runs before onResume, turns a set timerElapsed into
 * errorCheckPending. onResumeFragments then runs the check, gated by the SERVER_ERROR_WARNING
 * extra, the server error description setting and serverErrorShown. setupToolbar installs the
 * toolbar and can add a warning icon when background monitoring is off.
 */
package ch.dorlevan.nxdroid.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.common.ResponseMessageMapper;
import ch.dorlevan.nxdroid.app.ui.dialog.ConfirmDialog;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.ServerConfiguration;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.Types;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

public class SectionActivity extends AppCompatActivity {


    private Context appContext;
    // UI elements
    private ConfirmDialog errorDialog;
    // Tracks whether the server error dialog is currently shown
    public AtomicBoolean serverErrorShown;
    /**
     * Set by onRestart and consumed in onResumeFragments, so the check runs at most once per
     * return to the foreground.
     */
    protected boolean errorCheckPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        // MainActivity is exempt because it is the target of the redirect; without the exemption
        // it would redirect to itself.
        if(!(this instanceof MainActivity) && !((NxDroidApp) this.getApplication()).initialized.get()) {
            //When app is not initialized, section activities are opened
            //through MainActivity instead.
            Intent mainIntent = new Intent(this, MainActivity.class);
            // If a MainActivity is already in the task, CLEAR_TOP removes the activities above it.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
            finish();
            return;
        }

        appContext = getApplicationContext();

        serverErrorShown = new AtomicBoolean(false); // true while the server error dialog is shown
        ((NxDroidApp) this.getApplication()).extras.putBoolean("SERVER_ERROR_WARNING", true);
    }

    @Override
    final public void onResumeFragments() {
        super.onResumeFragments();
        // Runs after the activity and its fragments have resumed, when the dialog fragment can be
        // shown; onRestart has already decided whether a check is due.
        if(errorCheckPending) {
            showServerErrorDialog();
        }
        errorCheckPending = false;

    }

    @Override
    public void onPause() {
        super.onPause();
        if(errorCheckPending) {
            if( errorDialog != null ) {
                errorDialog.dismiss();
            }
        }

        final NxDroidApp myApp = ((NxDroidApp) this.getApplication());
        // A new Timer replaces the application's previous one on each pause, and onResume cancels
        // whatever is current; for example, a pause followed by a resume within 2000 ms leaves
        // timerElapsed false.
        myApp.timer = new Timer();
        // marks the app as having been in the background once the delay elapses
        myApp.timerTask = new ElapsedTimerTask(myApp);
        myApp.timer.schedule(myApp.timerTask, 2000);
    }

    @Override
    public void onResume() {
        super.onResume();

        NxDroidApp myApp = ((NxDroidApp) this.getApplication());
        if (myApp.timerTask != null)
            myApp.timerTask.cancel();
        if (myApp.timer != null)
            myApp.timer.cancel();
        // Clearing here comes after onRestart has read the flag, because onRestart precedes
        // onResume in the lifecycle.
        myApp.timerElapsed = false;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Example: if the timer task has set timerElapsed while the section sat in the background,
        // errorCheckPending becomes true and onResumeFragments runs the check.
        if(((NxDroidApp) this.getApplication()).timerElapsed && !errorCheckPending )
            errorCheckPending  = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Synchronized on the activity, so two calls cannot both pass the serverErrorShown test before
     * either one sets it.
     */
    synchronized private void showServerErrorDialog() {
        try {
            NxDroid nx = NxDroid.sharedInstance();
            NxDroidApp myApp =  (NxDroidApp) getApplication();
            // A false extra suppresses only this one check: it is reset to true for the next
            // check, while Warning keeps the old value.
            Boolean Warning = myApp.extras.getBoolean("SERVER_ERROR_WARNING");
            if(!Warning) {
                myApp.extras.putBoolean("SERVER_ERROR_WARNING", true);
            }
            Boolean chkSet = Settings.getShowServerErrorDescription();
            // Shows only when the warning is armed, no error dialog is already up and the user
            // setting for server error descriptions is on.
            Boolean submit = Warning && !serverErrorShown.get() && chkSet;
            if( submit ) {
                ServerConfiguration sc = nx.getServerConfiguration();
                if( sc != null ) {
                    Types.HttpResponse res = sc.getLastServerResponseCode();

                    // Any response code other than ResponseOk is mapped to a message resource by
                    // ResponseMessageMapper.
                    if( res != Types.HttpResponse.ResponseOk ) {
                        errorDialog = ConfirmDialog.createLeftAlignedDialog(
                                ResponseMessageMapper.toMessageRes(res).intValue(),
                                Integer.valueOf(R.string.ok));

                        errorDialog.positiveListener = new View.OnClickListener() {
                            public void onClick(View view) {
                                try {
                                    // Pressing OK clears serverErrorShown so a later return can
                                    // show a new error.
                                    serverErrorShown.set(false);
                                } catch (Exception ignored) {
                                }
                            }
                        };
                        // Set before show, so the flag is already true when the dialog appears.
                        serverErrorShown.set(true);
                        errorDialog.show(getSupportFragmentManager(), null);
                    }
                }
            }
        } catch (IllegalStateException ignored) {

        }
    }

    /**
     * Lets other code mark the error dialog as shown or not, which gates the next check.
     */
    public final void setErrorShown(boolean err) {
        serverErrorShown.set(err);
    }

    /*
     * Toolbar Handling
    */

    protected final void setToolbarTitle(int toolbarTitle) {
        // Sets the title only, without the monitoring warning.
        setupToolbar(toolbarTitle, false);
    }

    protected final void setupToolbar(int toolbarTitle, boolean showMonitoringWarning) {
        Toolbar toolbar = (Toolbar) (findViewById(R.id.Toolbar));
        // Layouts with no view of id Toolbar skip the title and back icon but can still get the
        // warning icon on an existing action bar.
        if (toolbar != null) {
            toolbar.setTitle(toolbarTitle);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            setSupportActionBar(toolbar);
        }

        if (showMonitoringWarning) {
            if (!Settings.getBackgroundMonitoring(getApplicationContext())) {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayShowCustomEnabled(true);

                    //inflate warning icon
                    LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View mCustomView = mInflater.inflate(R.layout.topbar_warning_icon, null);
                    // The content description is set only when getDiagnosticLogs returns 0.
                    if(NxDroid.sharedInstance().getDiagnosticLogs() == 0){
                        //Accessibility helper: content description for the warning icon
                        mCustomView.setContentDescription("Background Monitoring Warning");
                    }
                    mCustomView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ConfirmDialog.createCenteredDialog(R.string.monitoring_disabled, R.string.accept)
                                    .show(SectionActivity.this.getSupportFragmentManager(), null);
                        }
                    });
                    // Places the custom view at the end of the action bar, vertically centered.
                    ActionBar.LayoutParams lp1 = new ActionBar.LayoutParams(Gravity.END | Gravity.CENTER_VERTICAL);
                    actionBar.setCustomView(mCustomView, lp1);
                }
            }
        }
    }

}
