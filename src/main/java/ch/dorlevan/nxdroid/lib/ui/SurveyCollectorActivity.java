/*
 * Hosts a single SMFeedbackFragment survey form, built from the survey hash and card id passed in
 * the starting intent. It reports the outcome to the app by a package-restricted broadcast and
 * then finishes. If the network is down at creation, it shows the no-network texts instead. A
 * connectivity receiver, registered in onCreate and unregistered in onDestroy, adds the form once
 * a connection appears. The surveyFragment field is shared by onCreate, showSurveyFragment and the
 * receiver, and marks that the form is present, so the form is added at most once per activity
 * instance.
 */
package ch.dorlevan.nxdroid.lib.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackFragment;
import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackFragmentListener;

import org.json.JSONObject;

public class SurveyCollectorActivity extends AppCompatActivity implements SMFeedbackFragmentListener {

    private ConnectivityMonitor connectivityMonitor;
    private SMFeedbackFragment surveyFragment;
    private int cardId;
    private String surveyHash;

    private void showSurveyFragment() {
        // The hash is appended to the survey base address. The fragment is registered under
        // SMFeedbackFragment.TAG so that onCreate can find it again after recreation.
        final String surveyUrl = "https://www.surveymonkey.com/r/" + surveyHash;
        surveyFragment = SMFeedbackFragment.newInstance(surveyUrl, null, false);
        getSupportFragmentManager().beginTransaction().add(R.id.survey_container, surveyFragment, SMFeedbackFragment.TAG).commit();
    }

    /**
     * Takes View.VISIBLE or View.GONE, and both no-network views always change together.
     */
    private void setNoNetworkVisibility(int visibility) {
        final TextView title = (TextView) findViewById(R.id.no_network_title);
        final TextView description = (TextView) findViewById(R.id.no_network_description);
        title.setVisibility(visibility);
        description.setVisibility(visibility);
    }

    private boolean isNetworkConnected() {
        final ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means there is no connection at all, so it is checked before
        // isConnected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    public final void onSurveyCompleted(final JSONObject surveyData) {
        final Intent successfulSurveyIntent = new Intent("ch.dorlevan.nxdroid.app.SURVEY_SUCCESS");
        // setPackage limits delivery to receivers in this app's own package. cardId echoes the
        // value from the starting intent, or -1 if it was absent.
        successfulSurveyIntent.setPackage(getPackageName());
        successfulSurveyIntent.putExtra("cardId", cardId);
        sendBroadcast(successfulSurveyIntent);
        finish();
    }

    @Override
    public final void onSurveyFailed(final com.surveymonkey.surveymonkeyandroidsdk.utils.SMError error) {
        final boolean isError = error != null;
        final Intent failedSurveyIntent = new Intent("ch.dorlevan.nxdroid.app.SURVEY_FAILED");
        failedSurveyIntent.setPackage(getPackageName());
        failedSurveyIntent.putExtra("cardId", cardId);
        failedSurveyIntent.putExtra("surveyHash", surveyHash);
        // The error extra is added only when the SDK reports one, so receivers must handle a
        // failure broadcast that has no surveyError.
        if (isError) {
            failedSurveyIntent.putExtra("surveyError", error);
        }
        sendBroadcast(failedSurveyIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey_activity);

        final Intent startingIntent = getIntent();
        // -1 marks a missing card id and is passed on unchanged in both result broadcasts.
        cardId = startingIntent.getIntExtra("cardId", -1);
        surveyHash = startingIntent.getStringExtra("surveyHash");
        // Picks up a survey fragment that the fragment manager restored after recreation.
        surveyFragment = (SMFeedbackFragment) getSupportFragmentManager().findFragmentByTag(SMFeedbackFragment.TAG);

        if (isNetworkConnected()) {
            // On recreation the fragment manager restores the form itself, so adding it again here
            // would stack a second copy.
            if (savedInstanceState == null) {
                showSurveyFragment();
            }
        } else {
            setNoNetworkVisibility(View.VISIBLE);
        }

        // Registered for the whole activity lifetime, so a connection that appears while the
        // no-network text is shown still brings up the form.
        connectivityMonitor = new ConnectivityMonitor();
        registerReceiver(connectivityMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(connectivityMonitor);
    }

    public class ConnectivityMonitor extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The null check keeps repeated connectivity broadcasts from adding the form twice.
            // Once the form is added, the no-network text is hidden.
            if (surveyFragment == null && isNetworkConnected()) {
                showSurveyFragment();
                setNoNetworkVisibility(View.GONE);
            }
        }

    }

}
