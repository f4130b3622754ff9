/*
 * Shows the help content, embeds a user information fragment in its container, and hides the
 * customer care phone and web page entries once the fragment's activity is created.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.connectivitytest.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.selfcare.userinfo.UserInfoFragment;

public final class HelpFragment extends Fragment {

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.connectivity_test_help, container, false);

        // The child manager ties the embedded fragment to this one. Using replace rather than add
        // leaves a single UserInfoFragment in the container each time the view is built.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        UserInfoFragment nxInfo = new UserInfoFragment();
        fragmentTransaction.replace(R.id.UserInfoContainer, nxInfo);
        fragmentTransaction.commit();

        return root;
    }
    
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        View root = getView();

        if(root != null) {

            TextView customerCare = (TextView) root.findViewById(R.id.PhoneCustomerCare);
            // Both entries in the help layout are hidden whenever a view exists at this point.
            customerCare.setVisibility(View.GONE);

            TextView webpage = (TextView) root.findViewById(R.id.Webpage);
            webpage.setVisibility(View.GONE);
        }
    }
}
