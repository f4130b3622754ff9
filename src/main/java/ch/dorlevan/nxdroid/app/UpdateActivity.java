/*
 * Shows the state of an app update: download, later and skip choices for an available version,
 * download progress with cancel, an install button when the file is ready, and a close button on
 * failure. Every state is drawn by updateFromIntent, which gets its input from three sources: the
 * launching intent once NxDroid initialization succeeds, new intents delivered to the running
 * activity, and broadcasts of the service's progress, ready and failed actions. The receiver is
 * registered in onCreate and unregistered in onDestroy. Each call looks up the views again and
 * replaces the button listeners, so the cancel button is reused as cancel, install or close.
 */
package ch.dorlevan.nxdroid.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.notifications.AppNotifications;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.events.listener.InitializationListener;

import java.io.File;
import java.io.IOException;

public class UpdateActivity extends Activity implements InitializationListener {

    /**
     * Created in onCreate on the main thread, so runnables posted from the initialization callback
     * run there and may touch views.
     */
    Handler handler;

    private Activity activity;
    // UI elements
    private TextView statusText;
    private ProgressBar progressBar;
    private Button cancelButton;

    private BroadcastReceiver updateReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        handler = new Handler();

        setContentView(R.layout.update_view);
        // Passes this activity as the InitializationListener; the launching intent is applied only
        // after onSuccessfulInitialization, and onFailedInitialization closes the screen.
        NxDroid.initialize(this, this);

        IntentFilter updateIntentFilter = new IntentFilter();
        updateIntentFilter.addAction("NxService.NXDROID_UPDATE_PROGRESS");
        updateIntentFilter.addAction("NxService.NXDROID_UPDATE_READY");
        updateIntentFilter.addAction("NxService.NXDROID_UPDATE_FAILED");

        updateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                updateFromIntent(intent);
            }
        };
        // The update broadcasts are the service's own: from Android 13 on the receiver is not
        // exported, so no other app can send them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updateReceiver, updateIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateReceiver, updateIntentFilter);
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent updates the screen directly but does not replace getIntent(), so a later
        // initialization callback still draws from the original intent.
        updateFromIntent(intent);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Paired with the registration in onCreate; without it the receiver would outlive the
        // activity.
        this.unregisterReceiver(updateReceiver);
    }

    private void updateFromIntent(Intent intent) {
        Bundle bundle = intent.getExtras();

        String action;
        if (intent.getAction() != null) {
            action = intent.getAction();
        } else {
            // A missing action becomes ACTION_UNKNOWN, which matches no branch, so only the
            // current version is shown.
            action = "ACTION_UNKNOWN";
        }

        // Display current version
        TextView currentVersionText = (TextView) findViewById(R.id.CurrentVersion);
        String version = Settings.getVersion(getApplicationContext());
        currentVersionText.setText(version);

        // Get view objects
        TextView newVersionText = (TextView) this.findViewById(R.id.NewVersion);
        statusText = (TextView) this.findViewById(R.id.StatusText);
        ViewGroup choiceLayout = (ViewGroup) this.findViewById(R.id.ChoiceLayout);
        progressBar = (ProgressBar) this.findViewById(R.id.ProgressBar);
        cancelButton = (Button) this.findViewById(R.id.CancelButton);
        Button downloadButton = (Button) this.findViewById(R.id.DownloadButton);
        Button later = (Button) this.findViewById(R.id.LaterButton);
        Button skip = (Button) this.findViewById(R.id.SkipButton);

        if ("NxService.NXDROID_UPDATE_PROGRESS".equals(action)) {
            // The int extras are divided by 1024 before display and bar scaling; for example,
            // UPDATE_SIZE 5120 and UPDATE_PROGRESS 1536 give 5.0 and 1.5, so the bar gets max 5
            // and progress 1 after truncation.
            final float size = (float) bundle.getInt("UPDATE_SIZE") / 1024;
            final float progress = (float) bundle.getInt("UPDATE_PROGRESS") / 1024;

            statusText.setText(String.format(getResources().getString(R.string.downloading_format), progress, size));
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setMax((int) size);
            progressBar.setProgress((int) progress);
        } else if (action.equals("ACTION_UPDATE_AVAILABLE")) {
            final String versionName = bundle.getString("VERSION_NAME");
            final String versionUrl = bundle.getString("UPDATE_URL");
            final int size = bundle.getInt("UPDATE_SIZE");
            newVersionText.setText(versionName);
            // Here the size is divided by 1024 twice; for example, 3145728 shows as 3.0 in the
            // download_size_format text.
            statusText.setText(String.format(getResources().getString(R.string.download_size_format), (float)size/1024/1024));
            choiceLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);

            downloadButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    NxDroid nx = NxDroid.sharedInstance();
                    if (nx != null) {
                        // The download is handed to NxDroid with the version name and URL from
                        // this intent, and the screen closes only if the shared instance exists.
                        nx.startDownloadingUpdate(UpdateActivity.this.getApplicationContext(), versionName, versionUrl);
                        activity.finish();
                    }
                }

            });

            later.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppNotifications.getInstance(getApplicationContext()).cancelUpdateNotification();
                    activity.finish();
                }

            });

            skip.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    NxDroid nx = NxDroid.sharedInstance();
                    if (nx != null) {
                        // Records the version to skip, then removes the notification and closes.
                        nx.setSkipUpdate(versionName);
                    }
                    AppNotifications.getInstance(getApplicationContext()).cancelUpdateNotification();
                    activity.finish();
                }

            });

        } else if (action.equals("ACTION_UPDATE_DOWNLOADING")) {
            final String versionName = bundle.getString("VERSION_NAME");
            final float size = (float) bundle.getInt("UPDATE_SIZE") / 1024;
            final float progress = (float) bundle.getInt("UPDATE_PROGRESS") / 1024;

            newVersionText.setText(versionName);
            // A negative UPDATE_SIZE shows a text without numbers and an empty bar of 0 out of 100
            // in place of size and progress.
            if (size < 0) {
                statusText.setText(getResources().getString(R.string.downloading_no_format));
                progressBar.setMax(100);
                progressBar.setProgress(0);
            } else {
                statusText.setText(String.format(getResources().getString(R.string.downloading_format), progress, size));
                progressBar.setMax((int) size);
                progressBar.setProgress((int) progress);
            }

            choiceLayout.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(getResources().getString(R.string.cancel));
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    NxDroid nx = NxDroid.sharedInstance();
                    if (nx != null) {
                        nx.cancelUpdateDownload();
                    }
                    AppNotifications.getInstance(getApplicationContext()).cancelUpdateNotification();
                    activity.finish();
                }

            });
        } else if (action.equals("ACTION_UPDATE_READY") || "NxService.NXDROID_UPDATE_READY".equals(action)) {
            final String versionName = bundle.getString("VERSION_NAME");
            final String updateFilePath = bundle.getString("UPDATE_FILENAME");
            newVersionText.setText(versionName);
            statusText.setText(getResources().getString(R.string.ready_to_install));
            progressBar.setMax(100);
            progressBar.setProgress(100);
            choiceLayout.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);


            cancelButton.setText(getResources().getString(R.string.install));
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The file name from the extras is resolved inside the app's files directory
                    // and checked before any install intent is built.
                    String filePath = getFilesDir().getAbsolutePath() + "/" + updateFilePath;
                    File file = new File(filePath);
                    // Rejects names that leave the files directory; for example, "../cache/x.apk"
                    // canonicalizes to a sibling directory, and the click returns without doing
                    // anything.
                    if (!isInFilesDir(file)) {
                        return;
                    }
                    Intent promptInstall = new Intent();
                    // Lets the package installer read the content URI built below.
                    promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri apkURI = FileProvider.getUriForFile(getApplicationContext(), "bo.com.viva.velocimetro", file);
                        promptInstall.setDataAndType(apkURI, "application/vnd.android.package-archive");
                    } else {
                        promptInstall.setDataAndType(Uri.parse("file://" + getFilesDir().getAbsolutePath() + "/" + updateFilePath),
                                "application/vnd.android.package-archive");
                    }
                    promptInstall.setAction(Intent.ACTION_VIEW);
                    startActivity(promptInstall);
                    AppNotifications.getInstance(getApplicationContext()).cancelUpdateNotification();
                    activity.finish();
                }

            });
        } else if (action.equals("ACTION_UPDATE_FAIL") || "NxService.NXDROID_UPDATE_FAILED".equals(action)) {
            final String versionName = bundle.getString("VERSION_NAME");

            newVersionText.setText(versionName);
            statusText.setText(getResources().getString(R.string.download_update_fail));
            choiceLayout.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(getResources().getString(R.string.close));
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppNotifications.getInstance(getApplicationContext()).cancelUpdateNotification();
                    activity.finish();
                }

            });

        }
    }

    private boolean isInFilesDir(File file) {
        try {
            // The trailing separator keeps a sibling such as files2 from passing the prefix test,
            // and canonical paths resolve .. and symbolic links before the comparison.
            String base = getFilesDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path whose canonical form cannot be computed is treated as outside the directory.
            return false;
        }
    }

    @Override
    public void onSuccessfulInitialization(NxDroid nxdroid) {
        // Posting to the handler runs updateFromIntent on the main thread, whatever thread
        // delivers the callback.
        handler.post(new Runnable() {

            @Override
            public void run() {
                updateFromIntent(activity.getIntent());
            }

        });
    }

    @Override
    public void onFailedInitialization() {
        // Initialization failure closes the screen.
        finish();
    }

}
