/*
 * Hosts the connectivity test screen. Once the application reports itself initialized, it sets the
 * test layout, titles the toolbar and places one MainFragment in the main container; otherwise it
 * sets no layout. It also serves as MainFragment's help listener and opens the help screen on
 * request.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.connectivitytest;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.NxDroidApp;
import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.app.ui.selfcare.connectivitytest.fragments.MainFragment;

public class ConnectivityTestActivity extends SectionActivity implements MainFragment.HelpRequestListener {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this flag is false no content view is set, so the screen stays empty.
        if (!((NxDroidApp)getApplication()).initialized.get()) {
            // App not initialized: discard the restored fragments
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null && fm.getFragments() != null) {
                fm.getFragments().clear();
            }
        }
        else {

            setContentView(R.layout.connectivity_test_view);

            setToolbarTitle(R.string.connectivity_test);

            FragmentManager fragmentManager = getSupportFragmentManager();
            // After recreation the manager already holds the restored MainFragment in this
            // container, so a new one is added only when the container is empty.
            if (fragmentManager.findFragmentById(R.id.MainContainer) == null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                MainFragment fragment = new MainFragment();
                fragmentTransaction.add(R.id.MainContainer, fragment);

                fragmentTransaction.commit();
            }
        }
    }

    @Override
    public final void showServerErrorDialog() {

        startActivity(new Intent(this, ConnectivityTestHelpActivity.class));
    }
}
