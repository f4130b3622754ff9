/*
 * Shows one test report in detail: the CycleReport passed under TEST_DETAIL_EXTRA is handed to a
 * JobDetailFragment placed in the map layout's main container.
 */
package ch.dorlevan.nxdroid.app.ui.map;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.app.ui.speedtest.results.calls.JobDetailFragment;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;

public class MapJobDetailActivity extends SectionActivity {

    public static String TEST_DETAIL_EXTRA = "test_detail";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_view);
        setupToolbar(R.string.map_job_detail_title, false);

        // The intent must carry this extra, as MapDetailActivity.onJobSelected sets it; getExtras
        // is not checked for null.
        CycleReport report = getIntent().getExtras().getParcelable(TEST_DETAIL_EXTRA);

        JobDetailFragment fragment = JobDetailFragment.newInstance(report);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.MainContainer, fragment);
        fragmentTransaction.commit();

    }
}
