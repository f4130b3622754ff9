/*
 * Shows a confirm dialog with the precondition_enabled message and an OK button with no click
 * handler, through the given activity's support fragment manager.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.test;

import android.support.v4.app.FragmentActivity;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.dialog.ConfirmDialog;

public final class PreconditionDialogs
{
    public static void showDialog(final FragmentActivity activity)
    {
        ConfirmDialog.createDialogWithButtons(R.string.precondition_enabled, R.string.ok, null).show(activity.getSupportFragmentManager(), null);
    }
}
