/*
 * Collects when, where and in which setting a chosen problem happened, then reports it as a user
 * feedback event. The picked time, map position and indoor flag live in fields. The three update
 * methods change each field together with which of its two option rows is highlighted. The
 * date-time dialog's listener classes call back into updateTimeSelection, the map picker calls
 * onPositionPicked, and the Send button reads all fields at once. The hosting activity must
 * implement SendFormListener, and every resume checks whether GPS is off so it can offer the
 * location settings.
 */
package ch.dorlevan.nxdroid.app.ui.feedback.fragments.submit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.dialog.ConfirmDialog;
import ch.dorlevan.nxdroid.app.ui.feedback.fragments.submit.position.PositionPickerDialog;
import ch.dorlevan.nxdroid.app.ui.widget.DateTimePicker;
import ch.dorlevan.nxdroid.lib.Location;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.UserFeedback;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;

public final class FeedbackSendFragment extends Fragment implements PositionPickerDialog.OnPositionPickedListener {
    /**
     * Incident time in epoch milliseconds. It is the current clock whenever "Now" is in effect, or
     * the value confirmed in the date-time dialog.
     */
    private Long timeMillis;
    private ViewGroup nowOption;
    private ViewGroup calendarOption;
    private ViewGroup indoorOption;
    private ViewGroup outdoorOption;
    private ViewGroup hereOption;
    private ViewGroup mapOption;

    private FeedbackEventItem eventItem;

    /**
     * Position picked on the map, or null for the "Here" option, in which case the report carries
     * no location.
     */
    private LatLng position;

    private boolean indoor = false;
    private SendFormListener listener;

    private ConfirmDialog gpsDialog;

    /**
     * The item is stored in a field rather than in fragment arguments. After recreation it
     * survives only through onSaveInstanceState under "item_key".
     */
    public static FeedbackSendFragment newInstance(FeedbackEventItem feedbackEventItem) {
        FeedbackSendFragment sendFragment = new FeedbackSendFragment();
        sendFragment.eventItem = feedbackEventItem;
        return sendFragment;
    }

    /**
     * Only the event item is saved; time, position and indoor choice return to Now, Here and
     * Outdoor when the view is rebuilt.
     */
    public final void onSaveInstanceState(Bundle bundle) {
        bundle.putParcelable("item_key", this.eventItem);
    }

    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Attaching to an activity that does not implement SendFormListener fails with a
            // ClassCastException that keeps the original message and adds a hint.
            this.listener = (SendFormListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(new StringBuilder().append(e.getMessage()).append(" Listener must be a FeedbackSendFormListener").toString());
        }
    }

    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        final View rootView = layoutInflater.inflate(R.layout.feedback_send_form_fragment, viewGroup, false);
        // A recreated fragment is built without newInstance, so its item field is empty until it
        // is read back from the saved bundle.
        if (bundle != null) {
            this.eventItem = (FeedbackEventItem) bundle.getParcelable("item_key");
        }
        // The default time is the moment the form opens; updateTimeSelection(null) at the end of
        // this method sets it again the same way.
        this.timeMillis = Long.valueOf(System.currentTimeMillis());
        ((TextView) rootView.findViewById(R.id.Title)).setText(this.eventItem.getLabel(getActivity()));
        // When Google Play services are reported unavailable (any non-zero result), the whole
        // position section is hidden. Position then stays null, so no location is sent.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != 0) {
            rootView.findViewById(R.id.PositionViewGroup).setVisibility(View.GONE);
        }
        final View sendButton = rootView.findViewById(R.id.Send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // Detaching its own listener before reporting keeps a second tap from sending the
                // same event twice.
                sendButton.setOnClickListener(null);
                // A map position becomes a Location from its latitude and longitude with 0.0 as
                // the third value; "Here" leaves it null.
                Location location = FeedbackSendFragment.this.position != null ? new Location(Double.valueOf(FeedbackSendFragment.this.position.latitude), Double.valueOf(FeedbackSendFragment.this.position.longitude), Double.valueOf(0.0d)) : null;
                // Hands the report to the shared NxDroid instance with the item's type, the chosen
                // time, the optional location and the indoor flag; the second argument is passed
                // as null.
                NxDroid.sharedInstance().notifyUserEvent(new UserFeedback(FeedbackSendFragment.this.eventItem.feedbackType, null, FeedbackSendFragment.this.timeMillis, location, FeedbackSendFragment.this.indoor));
                // The activity is told only after the event has been handed over; the listener is
                // null until onAttach has run.
                if (FeedbackSendFragment.this.listener != null) {
                    FeedbackSendFragment.this.listener.onFeedbackSent();
                }
            }
        });
        this.nowOption = (ViewGroup) rootView.findViewById(R.id.Now);
        this.calendarOption = (ViewGroup) rootView.findViewById(R.id.Calendar);
        this.indoorOption = (ViewGroup) rootView.findViewById(R.id.Indoor);
        this.outdoorOption = (ViewGroup) rootView.findViewById(R.id.Outdoor);
        this.hereOption = (ViewGroup) rootView.findViewById(R.id.Here);
        this.mapOption = (ViewGroup) rootView.findViewById(R.id.Map);
        // Choosing "Now" drops any picked time in favour of the current clock.
        this.nowOption.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                FeedbackSendFragment.this.updateTimeSelection(null);
            }
        });
        // Builds a fresh dialog on every tap. Its Set, Cancel and Reset buttons go to separate
        // listener classes that hold this fragment and, as needed, the picker and the dialog.
        this.calendarOption.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                boolean is24Hour;
                Dialog dialog = new Dialog(FeedbackSendFragment.this.getActivity(), R.style.Base_Theme_AppCompat_Dialog);
                RelativeLayout dialogLayout = (RelativeLayout) FeedbackSendFragment.this.getActivity().getLayoutInflater().inflate(R.layout.date_time_dialog, null);
                DateTimePicker dateTimePicker = (DateTimePicker) dialogLayout.findViewById(R.id.DateTimePicker);
                String string = android.provider.Settings.System.getString(FeedbackSendFragment.this.getActivity().getContentResolver(), "time_12_24");
                // A missing system setting or the value "12" gives a 12-hour picker; any other
                // value gives a 24-hour one.
                if (string == null || string.equals("12")) {
                    is24Hour = false;
                } else {
                    is24Hour = true;
                }
                ((Button) dialogLayout.findViewById(R.id.SetDateTime)).setOnClickListener(new SetDateTimeListener(FeedbackSendFragment.this, dateTimePicker, dialog));
                ((Button) dialogLayout.findViewById(R.id.CancelDialog)).setOnClickListener(new CancelDateTimeListener(FeedbackSendFragment.this, dialog));
                ((Button) dialogLayout.findViewById(R.id.ResetDateTime)).setOnClickListener(new ResetDateTimeListener(FeedbackSendFragment.this, dateTimePicker));
                dateTimePicker.setIs24HourView(is24Hour);
                // The picker is reset and then moved to the stored time, so reopening the dialog
                // shows the last confirmed choice. For example, a time picked yesterday appears
                // instead of the current time.
                dateTimePicker.reset();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(FeedbackSendFragment.this.timeMillis.longValue());
                dateTimePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get( Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                // setHour and setMinute exist from API 23; older devices use the deprecated
                // setCurrentHour and setCurrentMinute, which take the same values.
                if (Build.VERSION.SDK_INT >= 23) {
                    dateTimePicker.timePicker.setHour(hour);
                    dateTimePicker.timePicker.setMinute(minute);
                } else {
                    dateTimePicker.timePicker.setCurrentHour(hour);
                    dateTimePicker.timePicker.setCurrentMinute(minute);
                }
                dialog.setContentView(dialogLayout);
                dialog.setTitle(FeedbackSendFragment.this.getResources().getString(R.string.select_date_time));
                dialog.show();
            }
        });
        this.indoorOption.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                FeedbackSendFragment.this.updateIndoorSelection(true);
            }
        });
        this.outdoorOption.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                FeedbackSendFragment.this.updateIndoorSelection(false);
            }
        });
        this.hereOption.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                FeedbackSendFragment.this.updatePositionSelection(null);
            }
        });
        this.mapOption.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // The picker is given this fragment as its listener and reports the chosen
                // coordinate through onPositionPicked.
                PositionPickerDialog.newInstance(FeedbackSendFragment.this).show(FeedbackSendFragment.this.getChildFragmentManager(), "feedback_map_position_picker_fragment");
            }
        });
        // Sets the initial selection to Here, Now and Outdoor, so every option pair has exactly
        // one highlighted row before the view is returned.
        updatePositionSelection(null);
        updateTimeSelection(null);
        updateIndoorSelection(false);
        return rootView;
    }

    public final void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the location settings with GPS still off
        // brings the prompt up again.
        checkGpsEnabled();
    }

    @Override
    public final void onPositionPicked(LatLng latLng) {
        updatePositionSelection(latLng);
    }

    /**
     * Null highlights "Here" and any coordinate highlights "Map"; exactly one of the two rows is
     * selected afterwards.
     */
    private void updatePositionSelection(LatLng latLng) {
        this.position = latLng;
        if (latLng != null) {
            this.mapOption.setSelected(true);
            this.hereOption.setSelected(false);
            return;
        }
        this.mapOption.setSelected(false);
        this.hereOption.setSelected(true);
    }

    /**
     * Package-private so the dialog listeners can call it. A value highlights "Calendar" and is
     * stored as given. Null highlights "Now" and stores the current time, so cancelling the dialog
     * after picking ten minutes ago reverts to now.
     */
    void updateTimeSelection(Long pickedMillis) {
        if (pickedMillis != null) {
            this.nowOption.setSelected(false);
            this.calendarOption.setSelected(true);
            this.timeMillis = pickedMillis;
            return;
        }
        this.nowOption.setSelected(true);
        this.calendarOption.setSelected(false);
        this.timeMillis = Long.valueOf(System.currentTimeMillis());
    }

    /**
     * Stores the flag sent with the report and highlights exactly one of the Indoor and Outdoor
     * rows.
     */
    private void updateIndoorSelection(boolean isIndoor) {
        this.indoor = isIndoor;
        if (isIndoor) {
            this.indoorOption.setSelected(true);
            this.outdoorOption.setSelected(false);
            return;
        }
        this.indoorOption.setSelected(false);
        this.outdoorOption.setSelected(true);
    }

    /**
     * Prompts only when the device has GPS hardware and the GPS provider is switched off; a
     * missing LocationManager counts as switched off.
     */
    private synchronized void checkGpsEnabled() {
        // Any IllegalStateException in the check ends it without a prompt; fragment transactions
        // throw it, for instance, once state has been saved.
        try {
            PackageManager packageManager = getActivity().getPackageManager();
            boolean isProviderEnabled;
            LocationManager locationManager = (LocationManager) getContext().getSystemService("location");
            if (locationManager != null) {
                isProviderEnabled = locationManager.isProviderEnabled("gps");
            } else {
                isProviderEnabled = false;
            }
            boolean hasGps = packageManager.hasSystemFeature("android.hardware.location.gps");
            // Devices without GPS hardware are never prompted, even though their provider is
            // necessarily off.
            boolean gpsDisabled = !isProviderEnabled && hasGps;
            if (gpsDisabled) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // A prompt left from an earlier resume, found by its tag, is removed in the same
                // transaction, so repeated resumes do not stack dialogs.
                Fragment previousDialog = getFragmentManager().findFragmentByTag("gps_dialog_tag");
                if (previousDialog != null) {
                    transaction.remove(previousDialog);
                }
                transaction.addToBackStack(null);
                // The question uses the GPS-disabled text with Yes as the positive and No as the
                // negative button label.
                this.gpsDialog = ConfirmDialog.createDialogWithButtons(R.string.gps_disabled, Integer.valueOf(R.string.yes), Integer.valueOf(R.string.no));
                this.gpsDialog.positiveListener = new View.OnClickListener() {
                    public final void onClick(View view) {
                        try {
                            // Opens the system location-source settings as a new task; if the
                            // activity cannot be started, the exception is swallowed and nothing
                            // else happens.
                            Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            FeedbackSendFragment.this.startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                };
                // The negative button gets an empty listener, so "No" adds no action of its own.
                this.gpsDialog.negativeListener = new View.OnClickListener() {
                    public final void onClick(View view) {
                    }
                };
                // Shown through the transaction, which commits the removal of the previous dialog too.
                this.gpsDialog.show(transaction, "gps_dialog_tag");
            }
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Implemented by the hosting activity; called after a Send tap has handed the report to
     * NxDroid.
     */
    public interface SendFormListener {
        void onFeedbackSent();
    }
}
