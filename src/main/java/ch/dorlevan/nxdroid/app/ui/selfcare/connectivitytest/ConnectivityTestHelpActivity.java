/*
 * Shows the connectivity test help screen by placing a HelpFragment in the main container, under
 * the connectivity test toolbar title.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.connectivitytest;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.app.ui.selfcare.connectivitytest.fragments.HelpFragment;

public class ConnectivityTestHelpActivity extends SectionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.connectivity_test_view);
        
        setToolbarTitle(R.string.connectivity_test);
        
        // A non-null state means the fragment manager restores the earlier HelpFragment itself, so
        // adding another here would show two.
        if (savedInstanceState != null) {
            return;
        }
        HelpFragment helpFragment = new HelpFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.MainContainer, helpFragment);

        transaction.commit();
    }
}
