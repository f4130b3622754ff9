/*
 * Hosts the feedback screen: a tabbed pager with submit, history and map pages, and the callbacks
 * those pages send back. A picked submit item opens FeedbackSendFormActivity, a map pin opens
 * FeedbackMapPinDetailActivity, and a history report with coordinates opens a position dialog. Map
 * loading drives a pending-request counter that showProgress and hideProgress update through one
 * handler. On creation it asks for fine location access; a granted result is passed to NxDroid and
 * clears the permission notification once the app is initialized.
 */
package ch.dorlevan.nxdroid.app.ui.feedback;

import android.app.AlertDialog;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.NxDroidApp;
import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.app.notifications.AppNotifications;
import ch.dorlevan.nxdroid.app.ui.dialog.ConfirmDialog;
import ch.dorlevan.nxdroid.app.ui.feedback.fragments.summary.FeedbackListFragment;
import ch.dorlevan.nxdroid.app.ui.feedback.fragments.summary.FeedbackSummaryFragment;
import ch.dorlevan.nxdroid.app.ui.feedback.fragments.summary.position.FeedbackPositionDialog;
import ch.dorlevan.nxdroid.app.ui.feedback.fragments.map.FeedbackMapFragment;
import ch.dorlevan.nxdroid.app.ui.feedback.fragments.submit.FeedbackEventItem;
import ch.dorlevan.nxdroid.app.ui.feedback.fragments.submit.FeedbackSendFragment;
import ch.dorlevan.nxdroid.app.ui.feedback.fragments.submit.FeedbackSubmitFragment;
import ch.dorlevan.nxdroid.icons.PermissionChecks;
import ch.dorlevan.nxdroid.lib.Location;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.reports.UserFeedbackReport;
import ch.dorlevan.nxdroid.views.tabs.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class FeedbackActivity extends SectionActivity implements FeedbackMapFragment.FeedbackMapListener,
		FeedbackListFragment.OnReportClickListener, FeedbackSubmitFragment.FeedbackItemListener,
		FeedbackSendFragment.SendFormListener {

	private SlidingTabLayout tabLayout;
	private ViewPager viewPager;
	private FeedbackPagerAdapter pagerAdapter;
	private FeedbackSendFragment sendFormFragment;

	/**
	 * Created with the activity, so it posts to the thread that built it; both progress callbacks
	 * go through it, so counter changes and progress bar toggles run in posting order.
	 */
	private Handler handler = new Handler();
	/**
	 * Number of map loads in progress; the bar shows while this is above zero.
	 */
	private AtomicInteger pendingRequests = new AtomicInteger(0);
	/*
	 * (non-Javadoc)
	 * 
	 * @see ch.dorlevan.nxdroid.app.SectionActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the application is not yet initialized, the list from getFragments is cleared and no
		// layout is set, so the pager, tabs and permission request are skipped.
		boolean initialized = ((NxDroidApp) getApplication()).initialized.get();
		if (!initialized) {
			FragmentManager fm = getSupportFragmentManager();
			if (fm != null) {
				if (fm.getFragments() != null) {
					fm.getFragments().clear();
				}
			}
		} else {
			setContentView(R.layout.feedback_view);
			setToolbarTitle(R.string.feedback);

			viewPager = (ViewPager) findViewById(R.id.viewpager);
			pagerAdapter = new FeedbackPagerAdapter(getSupportFragmentManager());
			viewPager.setAdapter(pagerAdapter);
			// With three pages a limit of 2 keeps every page alive: from page 0 both pages 1 and 2
			// stay created, so the map keeps its state across tab switches.
			viewPager.setOffscreenPageLimit(2);
			tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
			tabLayout.setDistributeEvenly(true);
			tabLayout.setupTabs();
			tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

				@Override
				public final int getIndicatorColor(int position) {
					return ContextCompat.getColor(getApplicationContext(),
							R.color.text_inverse);
				}

				@Override
				public final int getDividerColor(int position) {
					// A divider color of 0 is fully transparent.
					return 0;
				}

			});
			tabLayout.setViewPager(viewPager);
			// Request code 1 is the one handled in onRequestPermissionsResult.
			if (!PermissionChecks.hasFineLocationPermission(getApplicationContext())) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION}, 1);

			}
		}
	}

	@Override
	public final void onFeedbackItemClicked(FeedbackEventItem feedbackEvent) {

		// The item goes into a Bundle stored under the same key; FeedbackSendFormActivity unpacks
		// it with getBundleExtra and then getParcelable, so both steps must use matching keys.
		Bundle bundleExtra = new Bundle();
		bundleExtra.putParcelable(
				FeedbackSendFormActivity.EXTRA_FEEDBACK_ITEM, feedbackEvent);

		Intent sendForm = new Intent(this, FeedbackSendFormActivity.class);
		sendForm.putExtra(FeedbackSendFormActivity.EXTRA_FEEDBACK_ITEM,
				bundleExtra);
		startActivity(sendForm);
	}

	/* (non-Javadoc)
	 * @see ch.dorlevan.nxdroid.app.ui.feedback.fragments.submit.FeedbackSendFragment.SendFormListener#onFeedbackSent()
	 */
	@Override
	public final void onFeedbackSent() {
		
		// When a send form fragment is set, its back stack entry is popped and the up button
		// turned off before the thank-you dialog appears.
		if (sendFormFragment != null) {
			getSupportFragmentManager().popBackStack();
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			sendFormFragment = null;
		}
		
		ConfirmDialog confirm = ConfirmDialog.createCenteredDialog(R.string.thank_feedback, R.string.ok);
		confirm.show(getSupportFragmentManager(), null);
	}

	@Override
	public final void showProgress() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
                while (pendingRequests.incrementAndGet() <= 0);
				setSupportProgressBarIndeterminateVisibility(true);
			}
		});
	}

	@Override
	public final void hideProgress() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
                // Hides only when the count reaches exactly zero: with two loads running (2), the
                // first hide leaves 1 and the bar stays visible.
                if (pendingRequests.decrementAndGet() == 0)
				    setSupportProgressBarIndeterminateVisibility(false);
			}
		});
	}

	@Override
	public final void openMapPinDetail(List<UserFeedbackReport> feedbackItems) {
		Intent feedbackListIntent = new Intent(this,
				FeedbackMapPinDetailActivity.class);
		// The cast needs the caller's list to be an ArrayList, the only list type this extra
		// accepts.
		feedbackListIntent.putParcelableArrayListExtra(
				FeedbackMapPinDetailActivity.EXTRA_FEEDBACK_ITEM,
				(ArrayList<? extends Parcelable>) feedbackItems);
		startActivity(feedbackListIntent);
	}

	@Override
	public final void onReportClick(UserFeedbackReport item) {
		Location location = item.getLocation();

		// Reports without a location or with either coordinate missing do nothing on click.
		if (location != null && location.getLatitude() != null && location.getLongitude() != null) {

			FeedbackPositionDialog dialogFragment = FeedbackPositionDialog
					.newInstance(item);
			dialogFragment.show(getSupportFragmentManager(), "feedback_map_position_fragment");
		}
		
	}

	/** Pager adapter for feedback sections */
	private final class FeedbackPagerAdapter extends FragmentPagerAdapter {

		public FeedbackPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final int getCount() {
			// only 2 if hide map view is active
			return Settings.getHideAllMapViews() ? 2 : 3;
		}

		@Override
		public final CharSequence getPageTitle(int position) {
			if (position == 0) {
				return getString(R.string.submit_feedback).toUpperCase(
						Locale.getDefault());
			} else if (position == 1) {
				return getString(R.string.feedback_history).toUpperCase(
						Locale.getDefault());
			} else if (position == 2) {
				return getString(R.string.map).toUpperCase(
						Locale.getDefault());
			}
			return null;
		}

		@Override
		public final Fragment getItem(int position) {
			// Any position other than 0 or 1 yields the map fragment.
			if (position == 0) {
				return FeedbackSubmitFragment.newInstance();
			} else if (position == 1) {
				return new FeedbackSummaryFragment();
			} else {
				return new FeedbackMapFragment();
			}
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// -1 equals PERMISSION_DENIED, so a null or empty result array counts as not granted.
		int grantResult = -1;
		if (grantResults != null && grantResults.length > 0) {
			grantResult = grantResults[0];
		}

		new AlertDialog.Builder(this).setTitle("Permission denied");
		switch (requestCode) {
			case 1:
				if (grantResult == PackageManager.PERMISSION_GRANTED) {
					if (((NxDroidApp) getApplication()).initialized.get()) {
						NxDroid.sharedInstance().setGrantedPermissions(permissions);
						AppNotifications.getInstance(this).cancelPermissionNotification();
					}
				}
				break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// On return from the screen started with code 9000, the location permission is checked
			// again; without it the activity finishes.
			case 9000:
				//check whether the user provides the required setting
				if (PermissionChecks.hasFineLocationPermission(getApplicationContext())) {
					AppNotifications.getInstance(this).cancelPermissionNotification();
				} else {
					finish();
				}
		}
	}
}
