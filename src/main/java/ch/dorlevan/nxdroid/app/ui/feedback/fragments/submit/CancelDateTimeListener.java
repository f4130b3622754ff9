/*
 * Handles the Cancel button of the date-time dialog. It discards the picker's value, switches the
 * form back to "Now" with the current clock, and cancels the dialog.
 */
package ch.dorlevan.nxdroid.app.ui.feedback.fragments.submit;

import android.app.Dialog;
import android.view.View;

final class CancelDateTimeListener implements View.OnClickListener {
    final Dialog dialog;
    final FeedbackSendFragment fragment;

    CancelDateTimeListener(FeedbackSendFragment feedbackSendFragment, Dialog dialog) {
        this.fragment = feedbackSendFragment;
        this.dialog = dialog;
    }

    public final void onClick(View view) {
        // Passing null selects the "Now" row and resets the stored time, even if a time was
        // confirmed earlier.
        this.fragment.updateTimeSelection(null);
        this.dialog.cancel();
    }
}
