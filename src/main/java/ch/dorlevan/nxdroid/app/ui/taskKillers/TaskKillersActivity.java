/*
 * Screen that shows a text explaining the section and hosts the list of installed packages built
 * by KillerListFragment.
 */
package ch.dorlevan.nxdroid.app.ui.taskKillers;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.icons.ResourceUtils;

public class TaskKillersActivity extends SectionActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_killers_view);
        setToolbarTitle(R.string.task_killers_activity_title);

        TextView descriptionView = (TextView) findViewById(R.id.task_killers_description);

        Context context = getApplicationContext();
        CharSequence description = ResourceUtils.getStringById(context,R.string.task_killers_section_description);

        descriptionView.setText(description);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new list fragment replaces the old one on every resume, so the list is rebuilt each
        // time the screen comes back, for example after returning from the detail screen.
        KillerListFragment konfFragment = KillerListFragment.create();
        getSupportFragmentManager().beginTransaction().replace(R.id.task_killers, konfFragment).commit();
    }
}
