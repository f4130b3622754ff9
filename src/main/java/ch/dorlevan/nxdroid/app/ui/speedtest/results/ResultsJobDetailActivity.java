/*
 * Shows the details of one cycle report and opens a map for it on request. onCreate takes the
 * report from a Bundle extra stored under "cycle_report" and places a JobDetailFragment in the
 * main container. The fragment calls back through locateInMap, which starts ResultsJobMapActivity
 * with the report as a direct extra.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.results;

import android.content.Intent;
import android.os.Bundle;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.app.ui.speedtest.results.calls.JobDetailFragment;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;

public class ResultsJobDetailActivity extends SectionActivity implements JobDetailFragment.JobDetailListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.speedtest_job_detail);
		setToolbarTitle(R.string.results);
		
		Intent i = getIntent();
		Bundle b = i.getBundleExtra("cycle_report");
		CycleReport report = b.getParcelable("cycle_report");
		JobDetailFragment detail = JobDetailFragment.newInstance(report);
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.MainContainer, detail)
		.commit();
	}

	@Override
	public final void locateInMap(CycleReport report) {
		// A null report starts nothing.
		if (report !=null) {
			Intent intent = new Intent(this, ResultsJobMapActivity.class);
			intent.putExtra("cycle_report", report);
			startActivity(intent);
		}
	}
}
