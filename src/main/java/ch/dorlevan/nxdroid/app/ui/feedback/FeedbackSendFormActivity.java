/*
 * Shows the send form for one feedback item picked on the submit page. The item arrives wrapped
 * twice, as a Parcelable inside a Bundle extra, both under EXTRA_FEEDBACK_ITEM, and is handed to a
 * FeedbackSendFragment in the main container. When that fragment reports the feedback sent, a
 * thank-you dialog appears, and its positive button finishes the activity.
 */
package ch.dorlevan.nxdroid.app.ui.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.app.ui.dialog.ConfirmDialog;
import ch.dorlevan.nxdroid.app.ui.feedback.fragments.submit.FeedbackEventItem;
import ch.dorlevan.nxdroid.app.ui.feedback.fragments.submit.FeedbackSendFragment;

public class FeedbackSendFormActivity extends SectionActivity implements FeedbackSendFragment.SendFormListener  {

	public static String EXTRA_FEEDBACK_ITEM = "feedback_item";

	/*
	 * (non-Javadoc)
	 * 
	 * @see ch.dorlevan.nxdroid.app.SectionActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.feedback_send_view);

		Intent intent = getIntent();
		// First the Bundle built in FeedbackActivity.onFeedbackItemClicked, then the item inside
		// it under the same key.
		Bundle extras = intent.getBundleExtra(EXTRA_FEEDBACK_ITEM);
		FeedbackEventItem item = extras.getParcelable(EXTRA_FEEDBACK_ITEM);

		FeedbackSendFragment feedbackSendFragment = FeedbackSendFragment.newInstance(item);
		getSupportFragmentManager().beginTransaction().replace(R.id.MainContainer, feedbackSendFragment)
				.commit();
		
		setToolbarTitle(R.string.send_feedback);
	}
	
	@Override
	public final void onFeedbackSent() {
		ConfirmDialog confirm = ConfirmDialog.createCenteredDialog(R.string.thank_feedback, R.string.ok);
		confirm.show(getSupportFragmentManager(), null);
		// Set after show, the listener closes this activity only when the user confirms the
		// dialog.
		confirm.positiveListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FeedbackSendFormActivity.this.finish();
			}
		};
	}

}
