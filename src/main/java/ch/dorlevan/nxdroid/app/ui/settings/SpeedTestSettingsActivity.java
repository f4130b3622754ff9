/*
 * Speed-test settings screen. It embeds the card list for the SpeedTest category and binds three
 * preference checkboxes to Settings getters and setters, two of them with an extra row. The
 * manual-upload row carries an upload button that either warns about missing connectivity or asks
 * NxDroid to send log files. UploadStatusListener, registered on the first resume and removed in
 * onDestroy, turns upload start and end events into spinner changes and the uploadInProgress flag
 * that gates the button.
 */
package ch.dorlevan.nxdroid.app.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.app.ui.common.RoamingSettingsIntent;
import ch.dorlevan.nxdroid.app.ui.dialog.ConfirmDialog;
import ch.dorlevan.nxdroid.app.ui.settings.settingWidget.SettingOptionBase;
import ch.dorlevan.nxdroid.app.ui.settings.settingWidget.SettingOptionButton;
import ch.dorlevan.nxdroid.app.ui.settings.settingWidget.SettingOptionCheckbox;
import ch.dorlevan.nxdroid.app.ui.settings.settingWidget.SettingOptionSeekbar;
import ch.dorlevan.nxdroid.lib.Cache;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.events.listener.ServerCommListener;
import ch.dorlevan.nxdroid.wall.logic.CardCategory;

public class SpeedTestSettingsActivity extends SectionActivity {

    private Context context;
    private ServerCommListener serverCommListener;

    private SettingOptionButton uploadButton;
    private Handler handler;
    /**
     * Set and cleared on the main thread by UploadStatusListener; while it is true, pressing the
     * upload button sends nothing.
     */
    private Boolean uploadInProgress = false;

    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        setContentView(R.layout.settings_speed_test_activity);
        setToolbarTitle(R.string.speed_test);

        context = this;
        // Bound to the main looper because it is created in onCreate; UploadStatusListener posts
        // through it.
        handler = new Handler();

        // Replaces whatever fragment is in the show_cards container with a card list for the
        // SpeedTest category.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.show_cards, ShowCardsFragment.newInstance(CardCategory.SpeedTest))
                .commit();

        // The layout supplies these panels. Each handler reads the current value from Settings and
        // writes the new value on toggle.
        final SettingOptionCheckbox automaticTestsCheckbox = (SettingOptionCheckbox) findViewById(R.id.AutomaticTestsPanel);
        automaticTestsCheckbox.bindHandler(new SettingOptionCheckbox.CheckboxHandler() {
            @Override
            public boolean isChecked() {
                return Settings.getScheduledTestsEnabled(context);
            }

            @Override
            public void onToggle(boolean checked) {
                Settings.setScheduledTestsEnabled(checked, context);
            }
        });

        // Only a change to unchecked reacts: it shows a centered notice about disabling scheduled
        // tests, with a close button. Checking shows nothing, and row clicks are ignored.
        automaticTestsCheckbox.setOnRowClickListener(new SettingOptionCheckbox.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                if (isChecked == false) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ConfirmDialog confirmDialog = ConfirmDialog.createCenteredDialog(R.string.about_to_disable_scheduled_tests, R.string.close);
                    confirmDialog.show(ft, null);
                }
            }

            @Override
            public void onRowClick() {

            }
        });

        // The battery-level slider is built in code and attached under the automatic-tests row.
        final SettingOptionSeekbar schedulledTestSlider = new SettingOptionSeekbar(context);
        schedulledTestSlider.setSettingTitle(getString(R.string.schedulled_battery_level));
        // %d%% renders a value of 30 as "30%".
        schedulledTestSlider.setSettingSeekBarFormat("%d%%");

        schedulledTestSlider.setValueProvider(new SettingOptionSeekbar.ValueProvider() {
            @Override
            public void onValueSelected(int value) {
                Settings.setJobScheduleBatteryLevel(value, context);
            }

            @Override
            public int getValue() {
                return Settings.getJobScheduleBatteryLevel(context);
            }
        });

        automaticTestsCheckbox.addSecondRow(schedulledTestSlider);

        // This panel stores whether scheduled jobs are cancelled during a call.
        final SettingOptionCheckbox scheduledTestsCheckbox = (SettingOptionCheckbox) findViewById(R.id.PrioritizeCallsPanel);
        scheduledTestsCheckbox.bindHandler(new SettingOptionCheckbox.CheckboxHandler() {
            @Override
            public boolean isChecked() {
                return Settings.getCancelScheduledJobsDuringCallEnabled(context);
            }

            @Override
            public void onToggle(boolean checked) {
                Settings.setCancelScheduledJobsDuringCallEnabled(checked, context);
            }
        });

        final SettingOptionCheckbox manualTestsCheckbox = (SettingOptionCheckbox) findViewById(R.id.ManualUploadTestsPanel);
        manualTestsCheckbox.bindHandler(new SettingOptionCheckbox.CheckboxHandler() {
            @Override
            public boolean isChecked() {
                return Settings.getManualUploadLogFiles(context);
            }

            @Override
            public void onToggle(boolean checked) {
                Settings.setManualUploadLogFiles(checked, context);
            }
        });

        uploadButton = new SettingOptionButton(context, true);
        uploadButton.setSettingButtonTitle(getString(R.string.upload_data_now));
        uploadButton.setOnRowClickListener(new SettingOptionBase.RowClickListener() {
            @Override
            public void onRowClick() {
                synchronized (SpeedTestSettingsActivity.this) {
                    NxDroid nxDroid = NxDroid.sharedInstance();
                    Cache cache = nxDroid.getLatestCache();
                    // A cache that exists but has no connectivity type is treated as no
                    // connection; with no cache at all, the upload is attempted.
                    if (cache != null && cache.getConnectivityType() == null) {
                        final Intent intent = RoamingSettingsIntent
                                .createRoamingSettingsIntent(context);
                        ConfirmDialog confirmDialog;
                        // When a roaming settings intent can be built, the dialog offers Yes and
                        // No, and Yes opens those settings; any exception from starting that
                        // activity is caught and ignored. Otherwise a single Continue button only
                        // informs the user.
                        if (intent != null) {
                            // let user decide
                            confirmDialog = ConfirmDialog.createDialogWithButtons(
                                    R.string.no_internet_access_available_with_question,
                                    R.string.yes, R.string.no);
                            confirmDialog.positiveListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        context.startActivity(intent);
                                    } catch (Exception e) {
                                    }
                                }
                            };

                        } else {
                            // no roaming option available
                            confirmDialog = ConfirmDialog.createDialogWithButtons(
                                    R.string.no_internet_access_available, R.string.continue_, null);
                        }
                        confirmDialog.show(getSupportFragmentManager().beginTransaction(), null);
                        // Hides the spinner because no upload was started on this path.
                        uploadButton.hideSpinner();
                    } else {
                        // Progress comes back through UploadStatusListener until the activity is
                        // destroyed.
                        if (!uploadInProgress) {
                            // uploadInProgress is read here on the main thread, so a click during
                            // an active upload does nothing until onPacketUploadEnd clears the
                            // flag.
                            nxDroid.sendLogFiles();
                        }
                    }
                }
            }
        });

        manualTestsCheckbox.addSecondRow(uploadButton);

    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is made on the first resume and removed through the same field in
        // onDestroy. Upload updates therefore reach the button even while the screen is paused.
        if (serverCommListener == null) {
            serverCommListener = new UploadStatusListener();
            NxDroid.sharedInstance().addServerCommListener(serverCommListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // This is null when the activity never resumed, in which case nothing was registered.
        if (serverCommListener != null) {
            NxDroid.sharedInstance().removeServerCommListener(serverCommListener);
        }
        super.onDestroy();
    }

    /**
     * Only packet upload start and end are acted on; the other callbacks are ignored. Both post to
     * the activity's handler, so the button and the flag change on the main thread in the order
     * the events arrive.
     */
    private final class UploadStatusListener extends ServerCommListener {
        @Override
        public void onRefreshingConfigurationStart() {
            // ignore
        }

        @Override
        public void onRefreshingConfigurationEnd() {
            // ignore
        }

        @Override
        public void onPacketUploadStart() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner is shown and the flag is set together, so the button looks busy
                    // while new clicks are blocked.
                    uploadButton.showSpinner();
                    uploadInProgress = true;
                }
            });
        }

        @Override
        public void onPacketUploadEnd() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    uploadButton.hideSpinner();
                    uploadInProgress = false;
                }
            });

        }

        @Override
        public void onJobListChange() {
            // ignore
        }
    }
}
