/*
 * Shows one cycle report on a map, reading it directly from the intent extras under "cycle_report"
 * and placing a ResultsMapFragment in the main container.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.results;

import android.content.Intent;
import android.os.Bundle;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.app.ui.speedtest.results.calls.ResultsMapFragment;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;

import java.util.ArrayList;
import java.util.List;

public class ResultsJobMapActivity extends SectionActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.speedtest_job_detail);
		setToolbarTitle(R.string.map_job_list_title);
		
		Intent i = getIntent();
		Bundle b = i.getExtras();
		CycleReport report = b.getParcelable("cycle_report");
		// The map fragment takes a list, so the single report is wrapped in a one-element list.
		List<CycleReport> reports = new ArrayList<CycleReport>();
		reports.add(report);
		ResultsMapFragment map = ResultsMapFragment.newInstance(reports);
		
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.MainContainer, map)
		.commit();
	}
	
}
