/*
 * Handles the dialog's Reset button by resetting the picker only. The stored time and the open
 * dialog are untouched, so Set or Cancel still decide the outcome.
 */
package ch.dorlevan.nxdroid.app.ui.feedback.fragments.submit;

import android.view.View;

import ch.dorlevan.nxdroid.app.ui.widget.DateTimePicker;

final class ResetDateTimeListener implements View.OnClickListener {
    final FeedbackSendFragment fragment;
    final DateTimePicker picker;

    ResetDateTimeListener(FeedbackSendFragment feedbackSendFragment, DateTimePicker dateTimePicker) {
        this.fragment = feedbackSendFragment;
        this.picker = dateTimePicker;
    }

    public final void onClick(View view) {
        this.picker.reset();
    }
}
