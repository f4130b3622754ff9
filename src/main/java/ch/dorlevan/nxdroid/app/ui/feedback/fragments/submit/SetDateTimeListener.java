/*
 * Confirms the date-time dialog. A picked moment that is not in the future is stored on the form,
 * which highlights "Calendar", and the dialog closes. A future moment shows a toast and leaves the
 * dialog open for another try.
 */
package ch.dorlevan.nxdroid.app.ui.feedback.fragments.submit;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.widget.DateTimePicker;

final class SetDateTimeListener implements View.OnClickListener {
    final Dialog dialog;
    final FeedbackSendFragment fragment;
    final DateTimePicker picker;

    SetDateTimeListener(FeedbackSendFragment feedbackSendFragment, DateTimePicker dateTimePicker, Dialog dialog) {
        this.fragment = feedbackSendFragment;
        this.picker = dateTimePicker;
        this.dialog = dialog;
    }

    public final void onClick(View view) {
        this.picker.clearFocus();
        long dateTimeMillis = this.picker.getDateTimeMillis();
        // A value equal to the current clock is accepted; only strictly later times are rejected.
        if (dateTimeMillis > System.currentTimeMillis()) {
            Toast.makeText(this.fragment.getActivity().getBaseContext(), this.fragment.getResources().getString(R.string.invalid_date_time), 0).show();
            return;
        }
        this.fragment.updateTimeSelection(Long.valueOf(dateTimeMillis));
        this.dialog.dismiss();
    }
}
