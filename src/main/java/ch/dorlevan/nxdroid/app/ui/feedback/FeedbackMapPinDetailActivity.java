/*
 * Shows the feedback reports behind a map pin as a list. It reads the ArrayList that
 * FeedbackActivity.openMapPinDetail puts under EXTRA_FEEDBACK_ITEM and places a
 * FeedbackListFragment built from it in the main container.
 */
package ch.dorlevan.nxdroid.app.ui.feedback;

import android.os.Bundle;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.app.ui.feedback.fragments.summary.FeedbackListFragment;
import ch.dorlevan.nxdroid.lib.reports.UserFeedbackReport;

import java.util.ArrayList;

public class FeedbackMapPinDetailActivity extends SectionActivity {

	public static String EXTRA_FEEDBACK_ITEM = "feedback_item";

	/*
	 * (non-Javadoc)
	 * 
	 * @see ch.dorlevan.nxdroid.app.SectionActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.feedback_detail_view);

		Bundle extras = getIntent().getExtras();
		// getExtras returns null when the intent has no extras, so this activity must be started
		// with the report list.
		ArrayList<UserFeedbackReport> feedbackItems = extras.getParcelableArrayList(EXTRA_FEEDBACK_ITEM);

		FeedbackListFragment feedbackListFragment = FeedbackListFragment.newInstance(feedbackItems);
		getSupportFragmentManager().beginTransaction().replace(R.id.MainContainer, feedbackListFragment).commit();
		
		setToolbarTitle(R.string.feedback_list_title);
	}

}
