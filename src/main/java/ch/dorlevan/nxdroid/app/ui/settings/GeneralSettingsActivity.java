/*
 * Builds the general settings screen, but only once the application reports it is initialized.
 * Otherwise it sets no layout and leaves every view field null. It wires two action rows
 * (configuration refresh and support-log upload), a set of checkboxes that read and write Settings
 * or AppSettings, an optional cards fragment and an optional debug view. Server and log-writer
 * listeners are added in onStart and removed in onStop. Their callbacks post to the handler, so
 * spinners and dialogs change on the thread that created the activity. When a configuration
 * refresh ends, the screen either shows a server error dialog or restarts itself so every row
 * reloads its stored value.
 */
package ch.dorlevan.nxdroid.app.ui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.AppSettings;
import ch.dorlevan.nxdroid.app.NxDroidApp;
import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.app.ui.common.ResponseMessageMapper;
import ch.dorlevan.nxdroid.app.ui.common.RoamingSettingsIntent;
import ch.dorlevan.nxdroid.app.ui.dialog.ConfirmDialog;
import ch.dorlevan.nxdroid.app.ui.settings.settingWidget.SettingOptionBase;
import ch.dorlevan.nxdroid.app.ui.settings.settingWidget.SettingOptionButton;
import ch.dorlevan.nxdroid.app.ui.settings.settingWidget.SettingOptionCheckbox;
import ch.dorlevan.nxdroid.lib.Cache;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.events.listener.LogWriterAgentListener;
import ch.dorlevan.nxdroid.lib.events.listener.ServerCommListener;
import ch.dorlevan.nxdroid.wall.logic.CardCategory;

/**
 * Settings section for app-wide options; the toolbar and the serverErrorShown flag come from
 * SectionActivity.
 */
public class GeneralSettingsActivity extends SectionActivity {

    /**
     * Stays null when onCreate skipped the layout, which is why onResume and ServerCommObserver
     * check it before use.
     */
    private SettingOptionButton updateConfigButton;
    private SettingOptionButton sendSupportDataButton;
    private LogWriterAgentListener logWriterAgentListener;
    private ServerCommListener serverCommListener;
    /**
     * Holds this activity itself; the observers cast it back to SectionActivity to read and set
     * the error-shown flag.
     */
    private Context context;
    /**
     * Created in onCreate on the activity's thread; listener callbacks post Runnables here so view
     * changes run on that thread whatever thread calls the listener.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        handler = new Handler();

        // Every view lookup and listener below runs only in the initialized branch, so the
        // observers and lifecycle methods must tolerate null views.
        if (!((NxDroidApp)getApplication()).initialized.get()) {
            // Not initialized yet: drop any restored fragments
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager != null && fragmentManager.getFragments() != null) {
                fragmentManager.getFragments().clear();
            }
        }else {
            setContentView(R.layout.settings_general_activity);

            setToolbarTitle(R.string.general_settings);

            updateConfigButton = (SettingOptionButton) findViewById(R.id.UpdateConfigurationPanel);
            updateConfigButton.setOnRowClickListener(new SettingOptionBase.RowClickListener() {
                @Override
                public void onRowClick() {
                    // The dialogs in this handler are shown by adding them through this
                    // transaction rather than through the manager directly.
                    FragmentTransaction fragmentManager = GeneralSettingsActivity.this.getSupportFragmentManager().beginTransaction();

                    NxDroid nxDroid = NxDroid.sharedInstance();

                    // A null user ID means no subscriber identity is known, so no refresh can
                    // start; the spinner is hidden here because no end callback will arrive to
                    // hide it.
                    if (nxDroid.getServerConfiguration().getUserId() == null) {
                        ConfirmDialog.createCenteredDialog(R.string.no_sim_detected, R.string.ok).show(fragmentManager, null);

                        updateConfigButton.hideSpinner();
                    }else {
                        Cache cache = nxDroid.getLatestCache();

                        // A null cache is not treated as offline: only a present cache with no
                        // connectivity type blocks the refresh, so a missing cache falls through
                        // to refreshConfig.
                        if (cache != null && cache.getConnectivityType() == null) {
                            // No connectivity: offer a dialog instead of refreshing
                            final Intent intent = RoamingSettingsIntent.createRoamingSettingsIntent(context);
                            ConfirmDialog dialog;

                            // When a settings intent exists the dialog asks yes/no and the
                            // positive button opens it; when it is null the dialog only informs,
                            // with a single continue button.
                            if (intent != null) {
                                dialog = ConfirmDialog.createDialogWithButtons(R.string.no_internet_access_available_with_question, R.string.yes, R.string.no);
                                dialog.positiveListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            context.startActivity(intent);
                                        }catch (Exception e) {
                                            // Ignore failures to start the activity
                                        }
                                    }
                                };
                            }else {
                                dialog = ConfirmDialog.createDialogWithButtons(R.string.no_internet_access_available, R.string.continue_, null);
                            }

                            dialog.show(fragmentManager, null);

                            updateConfigButton.hideSpinner();
                        }else {
                            // From here the spinner is driven by ServerCommObserver, which shows
                            // it on refresh start and hides it on refresh end.
                            nxDroid.refreshConfig();
                        }
                    }
                }
            });

            sendSupportDataButton = (SettingOptionButton) findViewById(R.id.SendSupportDataPanel);
            sendSupportDataButton.setOnRowClickListener(new SettingOptionBase.RowClickListener() {
                @Override
                public void onRowClick() {
                    NxDroid nxDroid = NxDroid.sharedInstance();

                    if (nxDroid.getServerConfiguration().getUserId() == null) {
                        FragmentTransaction fragmentManager = GeneralSettingsActivity.this.getSupportFragmentManager().beginTransaction();
                        ConfirmDialog.createCenteredDialog(R.string.no_sim_detected, R.string.ok).show(fragmentManager, null);

                        sendSupportDataButton.hideSpinner();
                    }else {
                        // Logs are sent only while background monitoring is on; when
                        // sendPartialLogFile returns false no writing job starts, so the spinner
                        // is hidden here, while on true LogWriterAgentObserver hides it when the
                        // agent ends.
                        if (Settings.getBackgroundMonitoring(GeneralSettingsActivity.this.context)) {
                            if (!nxDroid.sendPartialLogFile()) {
                                sendSupportDataButton.hideSpinner();
                            }
                        }else {
                            FragmentTransaction fragmentManager = GeneralSettingsActivity.this.getSupportFragmentManager().beginTransaction();
                            ConfirmDialog.createCenteredDialog(R.string.enable_passive, R.string.ok).show(fragmentManager, null);

                            sendSupportDataButton.hideSpinner();
                        }
                    }
                }
            });

            // The cards fragment is added only when a wall API is available; without it the cards
            // container is left untouched.
            if (NxDroid.sharedInstance().getWallAPI() != null) {
                // Show the cards of the general settings category

                LinearLayout surveyPanel = (LinearLayout) findViewById(R.id.show_cards_panel);

                ShowCardsFragment surveyFragment = ShowCardsFragment.newInstance(CardCategory.GeneralSettings);
                // The fragment is given the panel before the transaction is committed, so it holds
                // the reference when its own lifecycle starts.
                surveyFragment.surveyPanel = surveyPanel;

                getSupportFragmentManager().beginTransaction().replace(R.id.show_cards, surveyFragment).commit();
            }

            // Each checkbox row works through a handler: isChecked supplies the state shown,
            // onToggle receives the new state to store.
            SettingOptionCheckbox optionBackgroundService = (SettingOptionCheckbox) findViewById(R.id.BackgroundServicePanel);
            optionBackgroundService.bindHandler(new SettingOptionCheckbox.CheckboxHandler() {
                @Override
                public boolean isChecked() {
                    return Settings.getBackgroundMonitoring(context);
                }

                @Override
                public void onToggle(boolean isChecked) {
                    Settings.setBackgroundMonitoring(isChecked, context);
                }
            });
            optionBackgroundService.setOnRowClickListener(new SettingOptionCheckbox.CheckedChangeListener() {
                @Override
                public void onRowClick() {

                }

                @Override
                public void onCheckedChanged(boolean isChecked) {
                    // Unchecking only shows a notice; it does not revert the checkbox or the
                    // stored value.
                    if (!isChecked) {
                        FragmentTransaction fragmentManager = GeneralSettingsActivity.this.getSupportFragmentManager().beginTransaction();
                        ConfirmDialog.createCenteredDialog(R.string.about_to_disable_background_monitoring, R.string.close).show(fragmentManager, null);
                    }
                }
            });

            final SettingOptionCheckbox optionPersistentNotification = (SettingOptionCheckbox) findViewById(R.id.PersistentNotificationPanel);
            optionPersistentNotification.bindHandler(new SettingOptionCheckbox.CheckboxHandler() {
                @Override
                public boolean isChecked() {
                    return Settings.getPersistentNotificationType(context) != Types.PersistentNotificationType.None;
                }

                @Override
                public void onToggle(boolean isChecked) {
                    // Unchecking does not store anything yet: the positive button stores None; the
                    // negative button stores DataPlanUsage and re-checks the box; cancelling only
                    // re-checks the box, leaving the stored type unchanged.
                    if (!isChecked) {
                        // Ask before disabling the persistent notification
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.CustomAlertDialog);

                        alertDialog.setTitle(R.string.persistent_notification_dialog_title);
                        alertDialog.setMessage(R.string.persistent_notification_dialog_description);

                        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Types.PersistentNotificationType type = Types.PersistentNotificationType.None;
                                Settings.setPersistentNotificationType(type, context);
                            }
                        };
                        alertDialog.setPositiveButton(R.string.persistent_notification_dialog_button_positive, positiveListener);

                        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Types.PersistentNotificationType type = Types.PersistentNotificationType.DataPlanUsage;
                                Settings.setPersistentNotificationType(type, context);
                                optionPersistentNotification.setChecked(true);
                            }
                        };
                        alertDialog.setNegativeButton(R.string.persistent_notification_dialog_button_negative, negativeListener);

                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                optionPersistentNotification.setChecked(true);
                            }
                        });

                        alertDialog.show();
                    }else {
                        // Checking always stores DataPlanUsage, so any other non-None type is
                        // replaced on re-enable.
                        Types.PersistentNotificationType type = Types.PersistentNotificationType.DataPlanUsage;
                        Settings.setPersistentNotificationType(type, context);
                    }
                }
            });

            SettingOptionCheckbox optionBackgroundGps = (SettingOptionCheckbox) findViewById(R.id.BackgroundGpsPanel);
            optionBackgroundGps.bindHandler(new SettingOptionCheckbox.CheckboxHandler() {
                @Override
                public boolean isChecked() {
                    return Settings.getGpsAllowed(context);
                }

                @Override
                public void onToggle(boolean isChecked) {
                    Settings.setGpsAllowed(isChecked, context);
                }
            });
            optionBackgroundGps.setOnRowClickListener(new SettingOptionCheckbox.CheckedChangeListener() {
                @Override
                public void onRowClick() {

                }

                @Override
                public void onCheckedChanged(boolean isChecked) {
                    // Enabling GPS while the device's GPS provider is off offers to open the
                    // system location settings; disabling needs no prompt.
                    if (isChecked) {
                        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            ConfirmDialog dialog = ConfirmDialog.createDialogWithButtons(R.string.gps_disabled, R.string.yes, R.string.no);
                            dialog.positiveListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                                        // The activity is started through the context with a
                                        // new-task flag, and any failure to start is swallowed.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    }catch (Exception e) {
                                        // Ignore failures to start the activity
                                    }
                                }
                            };
                            dialog.show(getSupportFragmentManager().beginTransaction(), null);
                        }
                    }
                }
            });

            // From API 23 the location-notification checkbox is shown; it reads through
            // isLocationNotification but writes the "permissions_location_notification" key
            // straight into AppSettings.prefs, and is skipped if prefs is null. Below API 23 the
            // panel is hidden.
            if (Build.VERSION.SDK_INT >= 23) {
                SettingOptionCheckbox optionNotificationPermission = (SettingOptionCheckbox) findViewById(R.id.NotificationPermissionsPanel);
                optionNotificationPermission.bindHandler(new SettingOptionCheckbox.CheckboxHandler() {
                    @Override
                    public boolean isChecked() {
                        return AppSettings.getInstance(getApplicationContext()).isLocationNotification();
                    }

                    @Override
                    public void onToggle(boolean isChecked) {
                        AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
                        if (appSettings.prefs != null) {
                            SharedPreferences.Editor editor = appSettings.prefs.edit();
                            editor.putBoolean("permissions_location_notification", isChecked);
                            // commit writes synchronously, so the value is stored before the
                            // handler returns.
                            editor.commit();
                        }
                    }
                });
            }else {
                LinearLayout notificationPermissionPanel = (LinearLayout) findViewById(R.id.NotificationPermissionsPanel);
                notificationPermissionPanel.setVisibility(View.GONE);
            }

            View sendDiagnosticsPanel = findViewById(R.id.SendDiagnostics);
            // Show the diagnostics switch only in diagnostic logs mode 2
            if (NxDroid.sharedInstance().getDiagnosticLogs() == 2) {
                sendDiagnosticsPanel.setVisibility(View.VISIBLE);

                final CheckBox box = (CheckBox) findViewById(R.id.SendDiagnosticsLogsCheck);
                // The checkbox starts from the stored value and is not wired itself; taps on the
                // surrounding panel toggle it.
                box.setChecked(Settings.getDiagnosticInformationEnabled(context));

                findViewById(R.id.SendDiagnosticsPanel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The box is flipped first, then its new state is read back and stored, so
                        // the UI and the setting stay in step.
                        box.setChecked(!box.isChecked());
                        Settings.setDiagnosticInformationEnabled(box.isChecked(), context);
                    }
                });
            }else {
                sendDiagnosticsPanel.setVisibility(View.GONE);
                TextView sendDiagnosticsTitle = (TextView) findViewById(R.id.SendDiagnosticsTitle);
                // In any other diagnostic-logs value both the panel and its section title are
                // hidden.
                sendDiagnosticsTitle.setVisibility(View.GONE);
            }


            NxDroid nxDroid = NxDroid.sharedInstance();
            ViewGroup debugPanel = (ViewGroup) findViewById(R.id.DebugPanel);
            // The library may supply a debug view for this screen; with none, the debug panel is
            // hidden so it leaves no empty space.
            ViewGroup debugView = nxDroid.obtainSettingsDebugView(this);

            if (debugView != null) {
                debugPanel.setVisibility(View.VISIBLE);
                debugPanel.addView(debugView);
            }else {
                debugPanel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fresh observers are registered on each start and the same instances are removed in onStop,
     * so callbacks only reach a visible activity.
     */
    @Override
    public void onStart() {
        super.onStart();

        NxDroid nxDroid = NxDroid.sharedInstance();

        serverCommListener = new ServerCommObserver();
        nxDroid.addServerCommListener(serverCommListener);

        logWriterAgentListener = new LogWriterAgentObserver();
        nxDroid.addLogWriterAgentListener(logWriterAgentListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh events that arrive while the activity is stopped are not received, so the
        // spinner is resynced from the library's current refresh state on every resume.
        if (updateConfigButton != null) {
            if (NxDroid.sharedInstance().isRefreshingConfig()) {
                updateConfigButton.showSpinner();
            }else {
                updateConfigButton.hideSpinner();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStop() {
        super.onStop();

        NxDroid nxDroid = NxDroid.sharedInstance();

        nxDroid.removeServerCommListener(serverCommListener);
        nxDroid.removeLogWriterAgentListener(logWriterAgentListener);
    }

    /**
     * Receives configuration-refresh events; only the start and end callbacks act, and both hop to
     * the handler before touching views.
     */
    private final class ServerCommObserver extends ServerCommListener {

        @Override
        public void onRefreshingConfigurationStart() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (updateConfigButton != null) {
                        updateConfigButton.showSpinner();
                    }
                }
            });
        }

        @Override
        public void onRefreshingConfigurationEnd() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (updateConfigButton != null) {
                        updateConfigButton.hideSpinner();
                    }

                    // While an error dialog is already up, nothing else is done, so repeated
                    // refresh ends neither stack dialogs nor restart the screen; the dialog's OK
                    // button clears the flag.
                    if (!((SectionActivity) context).serverErrorShown.get()) {
                        NxDroid nxDroid = NxDroid.sharedInstance();
                        if (nxDroid != null) {
                            Types.HttpResponse response = nxDroid.getServerConfiguration().getLastServerResponseCode();

                            // For example, with error descriptions enabled and a non-OK response,
                            // a dialog shows the mapped message; with descriptions disabled or
                            // ResponseOk, the screen is rebuilt instead.
                            boolean needServerResponseMessage = Settings.getShowServerErrorDescription() && response != Types.HttpResponse.ResponseOk;

                            if (needServerResponseMessage) {
                                ConfirmDialog dialog = ConfirmDialog.createDialogWithButtons(ResponseMessageMapper.toMessageRes(response), R.string.ok, null);
                                dialog.positiveListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ((SectionActivity) context).setErrorShown(false);
                                    }
                                };

                                dialog.show(getSupportFragmentManager(), null);

                                ((SectionActivity) context).setErrorShown(true);
                            }else {
                                // Refresh the activity
                                finish();
                                // Finishing and restarting with the same intent reruns onCreate,
                                // so every row rereads the refreshed configuration.
                                startActivity(getIntent());
                            }
                        }
                    }
                }
            });
        }

        /**
         * Upload and job-list events are not used by this screen.
         */
        @Override
        public void onPacketUploadStart() {

        }

        @Override
        public void onPacketUploadEnd() {

        }

        @Override
        public void onJobListChange() {

        }
    }

    /**
     * Mirrors support-log generation in the UI: a toast and spinner on start, spinner hidden on
     * end, both posted through the handler.
     */
    private final class LogWriterAgentObserver extends LogWriterAgentListener {

        @Override
        public void onLogWritingAgentStarted() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getResources().getString(R.string.generating_file), Toast.LENGTH_SHORT).show();
                    sendSupportDataButton.showSpinner();
                }
            });
        }

        @Override
        public void onLogWritingAgentEnded() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendSupportDataButton.hideSpinner();
                }
            });
        }
    }
}
