/*
 * Shows one speed test job by reading the integer "job_id" extra from the launching intent, which
 * must carry extras, and placing a JobInfoFragment for that id in MainContainer.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.test;

import android.os.Bundle;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.SectionActivity;

public class JobDetailActivity extends SectionActivity
{
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.job_detail_view);
        setToolbarTitle(R.string.speed_test);

        JobInfoFragment f = JobInfoFragment.newInstance(
                this.getIntent().getExtras().getInt("job_id"));
        this.getSupportFragmentManager().beginTransaction().replace(R.id.MainContainer, f).commit();
    }
}
