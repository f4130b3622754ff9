package ch.dorlevan.nxdroid.app.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

/**
 * Arguments live in plain fields, not the arguments bundle, so onSaveInstanceState and
 * onCreateView must carry them across recreation. A null negativeTextRes hides the negative
 * button.
 */
public final class ConfirmDialog extends DialogFragment {

    private Integer titleRes;
    private Integer positiveTextRes;
    private Integer negativeTextRes;
    private int gravity;

    /**
     * Creates a dialog with confirm button only.
     *
     * @param titleRes          resource id of the title, never null.
     * @param positiveTextRes   resource id of the label for the positive button, never null.
     * @return the dialog, never null.
     */
    public static ConfirmDialog createCenteredDialog(int titleRes, int positiveTextRes) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.titleRes = titleRes;
        dialog.positiveTextRes = positiveTextRes;
        dialog.negativeTextRes = null;
        // Only the gravity differs from createLeftAlignedDialog, and it is applied to the title
        // alone.
        dialog.gravity = Gravity.CENTER;
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Creates a dialog with confirm and cancel button.
     *
     * @param titleRes          resource id of the title, never null.
     * @param positiveTextRes   resource id of the label for the positive button, never null.
     * @param negativeTextRes   resource id of the label for the negative button, or null to hide it.
     * @return the dialog, never null.
     */
    public static ConfirmDialog createDialogWithButtons(int titleRes, Integer positiveTextRes, Integer negativeTextRes) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.titleRes = titleRes;
        dialog.positiveTextRes = positiveTextRes;
        dialog.negativeTextRes = negativeTextRes;
        dialog.gravity = Gravity.CENTER;
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Creates a dialog with confirm button only.
     *
     * @param titleRes             resource id of the title, never null.
     * @param positiveTextRes      resource id of the label for the positive button, never null.
     * @return the dialog, never null.
     */
    public static ConfirmDialog createLeftAlignedDialog(int titleRes, Integer positiveTextRes) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.titleRes = titleRes;
        dialog.positiveTextRes = positiveTextRes;
        dialog.negativeTextRes = null;
        dialog.gravity = Gravity.LEFT;
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateView.
        outState.putInt("title_key", titleRes);
        outState.putInt("positive_text_key", positiveTextRes);
        outState.putInt("align_key", gravity);
        // The negative key is written only when set. Its absence is what restores null.
        if (negativeTextRes != null) {
            outState.putInt("negative_text_key", negativeTextRes);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.dialog_buttons, container, false);

        //retrieve saved text values
        if (savedInstanceState != null) {
            // Restores the fields before they are read below. A fresh instance has no saved state
            // and keeps the factory values.
            titleRes = savedInstanceState.getInt("title_key");
            positiveTextRes = savedInstanceState.getInt("positive_text_key");
            gravity = savedInstanceState.getInt("align_key");
            // -1 stands for the missing key and maps back to null, which hides the negative
            // button.
            int negTextRes = savedInstanceState.getInt("negative_text_key", -1);
            negativeTextRes = negTextRes != -1 ? negTextRes : null;
        }
        //title
        TextView title = ((TextView) rootView.findViewById(R.id.DialogTitle));
        title.setText(getActivity().getResources().getString(titleRes));
        title.setGravity(gravity);
        //confirm button
        TextView text = ((TextView) rootView.findViewById(R.id.DialogButtonPositiveText));
        text.setText(getActivity().getResources().getString(positiveTextRes));
        final ViewGroup positiveButton = (ViewGroup) rootView.findViewById(R.id.DialogButtonPositive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss(), and dismiss() runs whether or not a listener
                // is set.
                if (positiveListener != null) {
                    positiveListener.onClick(v);
                    ConfirmDialog.this.dismiss();
                    return;
                }
                ConfirmDialog.this.dismiss();
            }
        });

        //cancel button
        if (negativeTextRes == null) {
            // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
            ViewGroup negativeButton = (ViewGroup) rootView.findViewById(R.id.DialogButtonNegative);
            negativeButton.setVisibility(View.GONE);
        } else {
            text = ((TextView) rootView.findViewById(R.id.DialogButtonNegativeText));
            text.setText(getActivity().getResources().getString(negativeTextRes));
            final ViewGroup negativeButton = (ViewGroup) rootView.findViewById(R.id.DialogButtonNegative);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeListener != null) {
                        negativeListener.onClick(v);
                        ConfirmDialog.this.dismiss();
                        return;
                    }
                    ConfirmDialog.this.dismiss();
                }
            });
        }
        return rootView;
    }

    /**
     * Listeners are not part of the saved state, so a recreated dialog has none until they are set
     * again.
     */
    public View.OnClickListener positiveListener;

    public View.OnClickListener negativeListener;
}
