package ch.dorlevan.nxdroid.app.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

/**
 * Just a loading dialog.
 *
 */
public final class LoadingDialog extends Fragment {

	/**
	 * title and buttonText are read only here, so set them before the view is created.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.dialog_loading, container, false);

		//title and button text
		((TextView) rootView.findViewById(R.id.DialogTitle)).setText(title);
		((TextView) rootView.findViewById(R.id.DialogButtonText)).setText(buttonText);

		//button
		final ViewGroup positiveButton = (ViewGroup) rootView.findViewById(R.id.DialogButton);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null listener still closes the dialog.
				if (buttonListener != null) {
					buttonListener.onClick(v);
				}
				LoadingDialog.this.dismiss();
			}
		});

		return rootView;
	}

    /**
     * Removes the dialog through its fragment manager, if one is set.
     */
    public void dismiss() {
        // Without a fragment manager nothing is removed.
        if (fragmentManager != null) {
            fragmentManager.beginTransaction().remove(LoadingDialog.this).commitAllowingStateLoss();
        }
        // Clearing the manager makes a second call do nothing.
        fragmentManager = null;
    }

	/**
	 * The button listener.
	 */
	public View.OnClickListener buttonListener;

    /**
     * The title displayed to the user.
     */
    public String title;

    /**
     * The button text displayed to the user.
     */
    public String buttonText;

    /**
     * The fragment manager for handling dialog dismiss.
     */
    public FragmentManager fragmentManager;
}
