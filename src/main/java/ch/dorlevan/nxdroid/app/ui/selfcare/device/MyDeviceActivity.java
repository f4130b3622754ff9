/*
 * Shows the device statistics screen: after the base setup it puts a new DeviceStatsFragment in
 * MainContainer under a toolbar titled with my_device, but only once the application reports it is
 * initialized.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.device;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.NxDroidApp;
import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.app.ui.selfcare.device.resolution.DeviceStatsFragment;

public class MyDeviceActivity extends SectionActivity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app is not initialized, the list from getFragments() is emptied and onCreate
        // returns before any layout is set.
        if(!((NxDroidApp)this.getApplication()).initialized.get()) {
            FragmentManager manager = this.getSupportFragmentManager();
            if(manager != null && manager.getFragments() != null) {
                manager.getFragments().clear();
            }

            return;
        }

        this.setContentView(R.layout.my_device_view);
        this.setupToolbar(R.string.my_device, true);
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        DeviceStatsFragment fragment = new DeviceStatsFragment();
        // replace leaves one DeviceStatsFragment in the container even when onCreate runs again.
        transaction.replace(R.id.MainContainer, fragment);
        transaction.commit();
    }
}
