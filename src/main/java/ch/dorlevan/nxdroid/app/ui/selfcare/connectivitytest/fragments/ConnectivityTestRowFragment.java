/*
 * Shows one numbered step of a connectivity test as a row with a title, a subtitle, a result icon,
 * a progress bar and an action button, and turns the issues reported for that step into fix,
 * settings or info actions. Callers fill the six issue lists through the add methods and then call
 * setStatus, which reads the lists to choose between a single-issue button and an expandable set
 * of child FixRowFragment rows. A Fix runs on a worker thread and reports back through
 * onFixApplied. That callback posts to the Handler created in onCreateView, which redraws the row
 * as OK with the stored details.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.connectivitytest.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.dialog.ConfirmDialog;
import ch.dorlevan.nxdroid.app.ui.selfcare.connectivitytest.fragments.MainFragment.TestStatus;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Types.ConnectivityTestError;
import ch.dorlevan.nxdroid.lib.Types.ConnectivityTestWarning;
import ch.dorlevan.nxdroid.lib.connectivity.AutoFixableError;
import ch.dorlevan.nxdroid.lib.connectivity.AutoFixableWarning;
import ch.dorlevan.nxdroid.lib.connectivity.FixListener;
import ch.dorlevan.nxdroid.lib.connectivity.NonFixableError;
import ch.dorlevan.nxdroid.lib.connectivity.NonFixableWarning;
import ch.dorlevan.nxdroid.lib.connectivity.UserFixableError;
import ch.dorlevan.nxdroid.lib.connectivity.UserFixableWarning;
import ch.dorlevan.nxdroid.lib.connectivity.impl.Fix;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the FixListener for every Fix it obtains, so the result of a fix from the single button
 * or from any child row reaches onFixApplied.
 */
public final class ConnectivityTestRowFragment extends Fragment implements
		FixListener {

	private View rootView;
	private TextView titleView, subtitleView;
	private ViewGroup fixContainer;
	private ImageView fixIcon;
	private ImageView resultImage;
	private ProgressBar progressBar;

	/**
	 * The six issue lists are never null and are emptied by clearIssues. setStatus uses them only
	 * for ERROR and WARNING, so issues must be added before that call.
	 */
	private List<UserFixableError> userFixableErrors = new ArrayList<UserFixableError>();
	private List<UserFixableWarning> userFixableWarnings = new ArrayList<UserFixableWarning>();
	private List<NonFixableError> nonFixableErrors = new ArrayList<NonFixableError>();
	private List<NonFixableWarning> nonFixableWarnings = new ArrayList<NonFixableWarning>();
	private List<AutoFixableError> autoFixableErrors = new ArrayList<AutoFixableError>();
	private List<AutoFixableWarning> autoFixableWarnings = new ArrayList<AutoFixableWarning>();

	private String title;
	private String subtitle;
	private int index = 0;
	private boolean expanded = true;
	private Resources resources;
	/**
	 * Holds the Bundle from the last setStatus call. The OK subtitle, the poor-coverage warning
	 * text and onFixApplied all read it.
	 */
	private Bundle details;
	/**
	 * Created in onCreateView, so posted work runs on the thread that built the view.
	 */
	private Handler handler;
	private Context context;
	/**
	 * Child rows built for the several-issues case. They are attached to the child fragment
	 * manager only while expanded is false.
	 */
	private List<FixRowFragment> rows = new ArrayList<FixRowFragment>();

	/**
	 * Sets the fields directly. Index is shown before the title as "index. title", so index 3 with
	 * title T displays "3. T".
	 */
	public final static ConnectivityTestRowFragment newInstance(String title,
			int index) {
		ConnectivityTestRowFragment frag = new ConnectivityTestRowFragment();
		frag.title = title;
		frag.subtitle = null;
		frag.index = index;
		return frag;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.rootView = inflater.inflate(R.layout.connectivity_test_row, container,
				false);

		handler = new Handler();
		resources = getResources();
		// Keeps the application context so later colour lookups do not depend on the activity.
		// setStatus skips the colour change while this is null.
		context = getActivity().getApplicationContext();

		titleView = (TextView) rootView.findViewById(R.id.Title);
		subtitleView = (TextView) rootView.findViewById(R.id.Subtitle);
		fixContainer = (ViewGroup) rootView.findViewById(R.id.Fix);
		resultImage = (ImageView) rootView.findViewById(R.id.ResultImage);

		progressBar = (ProgressBar) rootView.findViewById(R.id.TestProgress);
		fixIcon = (ImageView) rootView.findViewById(R.id.FixIcon);

		titleView.setText(this.index + ". " + this.title);
		subtitleView.setText(this.subtitle);

		// Starts the row in the cleared NONE state, which also empties any issues added before the
		// view existed.
		this.setStatus(TestStatus.NONE, null);
		return rootView;
	}

	/**
	 * Synchronized with the add methods and clearIssues, so the issue lists cannot change while
	 * they are counted and turned into buttons or rows. It touches views, so it must run after
	 * onCreateView and on the view's thread.
	 */
	public synchronized final void setStatus(int status, Bundle params) {

		details = params;

		// The RUNNING, NONE and default cases fall through on purpose. RUNNING shows the progress
		// bar and then also gets the NONE step (empty subtitle) and the default step (no result
		// image, rows collapsed, issues cleared). NONE gets only the last two.
		switch (status) {
		case TestStatus.RUNNING:
			progressBar.setVisibility(View.VISIBLE);
		case TestStatus.NONE:
			subtitleView.setText(null);
		default:
			// clear status section
			resultImage.setImageDrawable(null);
			setExpanded(true);
			clearIssues();
			break;

		// OK clears every issue, so the count below is zero and the action button is hidden.
		case TestStatus.OK:
			if (context != null)
				subtitleView.setTextColor(ContextCompat.getColor(context,
						R.color.test_ok));
			resultImage.setImageResource(R.drawable.status_ok);
			progressBar.setVisibility(View.GONE);
			clearIssues();

			// Builds a comma-separated summary in a fixed order: IP, APN, radio technology,
			// operator, SSID, signal. For example, IP_KEY "A", APN_KEY "B" and RAT_KEY "C" give
			// "A, <apn label>: B, C". Missing keys are simply left out.
			if (details != null) {
				String SSIDKey = (String) details.get("SSID");
				String operatorName = (String) details.get("OPERATOR_NAME");
				String simOperatorName = (String) details
						.get("SIM_OPERATOR_NAME");
				String IPKey = (String) details.get("IP_KEY");
				String APNKey = (String) details.get("APN_KEY");
				String RATKey = (String) details.get("RAT_KEY");
				String dbmKey = (String) details.get("SIGNAL_STRENGTH_KEY");

				// The subtitle is cleared before the builder reads it, so the summary starts empty
				// and the leading separators are only added between present values.
				subtitleView.setText(null);
				StringBuilder builder = new StringBuilder();

				if (subtitleView.getText() != null)
					builder.append(subtitleView.getText());

				if (IPKey != null) {
					if (builder.length() > 0) {
						builder.append(", ");
					}
					builder.append(IPKey);
				}

				if (APNKey != null) {
					if (builder.length() > 0) {
						builder.append(", ");
					}
					builder.append(resources.getString(R.string.apn))
							.append(": ").append(APNKey);
				}

				if (RATKey != null) {
					if (builder.length() > 0) {
						builder.append(", ");
					}
					builder.append(RATKey);
				}

				if (operatorName != null) {
					if (builder.length() > 0)
						builder.append(", ");

					// An empty or matching SIM operator shows only the network operator. Otherwise
					// both are shown, for example SIM "S" and network "N" give "S (N)".
					if (simOperatorName == null || simOperatorName.equals("")
							|| simOperatorName.equals(operatorName))
						builder.append(operatorName);
					else
						builder.append(simOperatorName).append(" (")
								.append(operatorName).append(")");

				}

				if (SSIDKey != null) {
					if (builder.length() > 0) {
						builder.append(", ");
					}
					builder.append(resources.getString(R.string.ssid)).append(
							": ").append(SSIDKey);
				}

				// The signal value is appended after the good-coverage label, so "-70" gives
				// "<good coverage text> (-70)".
				if (dbmKey != null) {
					if (builder.length() > 0)
						builder.append(", ");

					String dbmText = " (" + dbmKey + ")";
					builder.append(
							resources
									.getString(R.string.good_coverage))
							.append(dbmText);
				}

				subtitleView.setText(builder.toString());
			}
			break;
		// ERROR and WARNING only set colour, icon and progress. The subtitle and the action come
		// from the issues counted below.
		case TestStatus.ERROR:
			if (context != null)
				subtitleView.setTextColor(ContextCompat.getColor(context,
						R.color.test_error));
			resultImage.setImageResource(R.drawable.status_error);
			progressBar.setVisibility(View.GONE);
			break;
		case TestStatus.WARNING:
			if (context != null)
				subtitleView.setTextColor(ContextCompat.getColor(context,
						R.color.test_warning));
			resultImage.setImageResource(R.drawable.status_warning);
			progressBar.setVisibility(View.GONE);
			break;

		}

		// Totals all six lists. A total of 1 produces a direct action button, and 2 or more
		// produce an expand toggle with one child row per issue.
		int numberOfIssues = 0;
		if (userFixableErrors != null)
			numberOfIssues += userFixableErrors.size();

		if (autoFixableErrors != null)
			numberOfIssues += autoFixableErrors.size();

		if (nonFixableErrors != null)
			numberOfIssues += nonFixableErrors.size();

		if (userFixableWarnings != null)
			numberOfIssues += userFixableWarnings.size();

		if (autoFixableWarnings != null)
			numberOfIssues += autoFixableWarnings.size();

		if (nonFixableWarnings != null)
			numberOfIssues += nonFixableWarnings.size();

		if (numberOfIssues > 0) {

			// show fix container with a single button
			fixContainer.setVisibility(View.VISIBLE);
			// The content description is set only when the shared library instance reports a
			// diagnostic log value of 0.
			if (NxDroid.sharedInstance().getDiagnosticLogs() == 0)
				fixContainer.setContentDescription("FixButton");

			// if just one error
			if (numberOfIssues == 1) {
				// With exactly one issue, the chain checks the lists in this order: auto-fixable
				// error, auto-fixable warning, user-fixable error, user-fixable warning,
				// non-fixable error, non-fixable warning. The first non-empty list sets the icon,
				// the click action and the subtitle text.
				if (autoFixableErrors.size() > 0) {
					fixIcon.setImageDrawable(resources
							.getDrawable(R.drawable.button_fix));
					Fix fix = autoFixableErrors.get(0).obtainFix(this);
					fixContainer.setOnClickListener(fixClickListener(fix));
					subtitleView.setText(errorText(autoFixableErrors.get(0)
							.getType()));
				}

				else if (autoFixableWarnings.size() > 0) {
					fixIcon.setImageDrawable(resources
							.getDrawable(R.drawable.button_fix));
					Fix fix = autoFixableWarnings.get(0).obtainFix(this);
					fixContainer.setOnClickListener(fixClickListener(fix));
					subtitleView.setText(warningText(autoFixableWarnings.get(0)
							.getType()));
				}

				else if (userFixableErrors.size() > 0) {
					fixIcon.setImageDrawable(resources
							.getDrawable(R.drawable.button_config));
					// User-fixable issues get the Handler as well as the listener when their Fix
					// is obtained, unlike auto-fixable ones.
					Fix fix = userFixableErrors.get(0).obtainFix(this, handler);
					fixContainer.setOnClickListener(fixClickListener(fix));
					subtitleView.setText(errorText(userFixableErrors.get(0)
							.getType()));
				} else if (userFixableWarnings.size() > 0) {
					fixIcon.setImageDrawable(resources
							.getDrawable(R.drawable.button_config));
					Fix fix = userFixableWarnings.get(0).obtainFix(this,
							handler);
					fixContainer.setOnClickListener(fixClickListener(fix));
					subtitleView.setText(warningText(userFixableWarnings.get(0)
							.getType()));
				}

				else if (nonFixableErrors.size() > 0) {
					fixIcon.setImageDrawable(resources
							.getDrawable(R.drawable.button_circle_info));
					fixContainer.setOnClickListener(infoClickListener(errorInfoResId(
							nonFixableErrors.get(0).getType())));

					// The no-SIM error text is left-aligned, matching the left-aligned dialog that
					// infoClickListener opens for its info string.
					if (nonFixableErrors.get(0).getType() == ConnectivityTestError.ErrorNoSim)
						subtitleView.setGravity(Gravity.LEFT);

					subtitleView.setText(errorText(nonFixableErrors.get(0)
							.getType()));
				}
				// warnings
				else if (nonFixableWarnings.size() > 0) {
					fixIcon.setImageDrawable(resources
							.getDrawable(R.drawable.button_circle_info));
					fixContainer
							.setOnClickListener(infoClickListener(warningInfoResId(nonFixableWarnings
									.get(0).getType())));
					subtitleView.setText(warningText(nonFixableWarnings.get(0)
							.getType()));
				}
			}
			// if several errors
			else {
				// With several issues, the subtitle only points to the details, and the button
				// toggles the child rows.
				subtitleView.setText(resources
						.getString(R.string.several_issues_check_details));
				fixIcon.setImageDrawable(resources
						.getDrawable(R.drawable.arrow_left_grey));
				fixContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						// Toggling to expanded false attaches the rows and shows the down arrow.
						// Toggling back removes them and shows the left arrow.
						setExpanded(!expanded);
						if (!expanded)
							fixIcon.setImageDrawable(resources
									.getDrawable(R.drawable.arrow_down_grey));
						else
							fixIcon.setImageDrawable(resources
									.getDrawable(R.drawable.arrow_left_grey));
					}
				});

				// Detaches any rows from an earlier call before the list is rebuilt, so old
				// fragments do not stay in the container.
				updateFixRows(false);
				rows.clear();

				// Rows are numbered from 1 in this order: auto, user and non-fixable errors, then
				// auto, user and non-fixable warnings. For example, one non-fixable error and one
				// auto-fixable warning become row 1 (error, info icon) and row 2 (warning, fix
				// icon).
				int row = 1;
				// collect all errors and warnings
				// --- errors
				// ---- auto fixable
				for (AutoFixableError error : autoFixableErrors) {
					FixRowFragment issueFragment = FixRowFragment.newInstance(
							errorText(error.getType()), row, index,
							TestStatus.ERROR, R.drawable.button_fix);
					// Each child row is the FixListener for its own Fix, so the result of a fix
					// started from a child row goes to that row and not to this fragment.
					issueFragment.setFixClickListener(fixClickListener(error
							.obtainFix(issueFragment)));
					rows.add(issueFragment);
					row++;
				}

				// ---- user fixable
				for (UserFixableError error : userFixableErrors) {
					FixRowFragment issueFragment = FixRowFragment.newInstance(
							errorText(error.getType()), row, index,
							TestStatus.ERROR, R.drawable.button_config);
					issueFragment.setFixClickListener(fixClickListener(error
							.obtainFix(issueFragment, handler)));
					rows.add(issueFragment);
					row++;
				}

				// ---- informational
				for (NonFixableError error : nonFixableErrors) {
					FixRowFragment issueFragment = FixRowFragment.newInstance(
							errorText(error.getType()), row, index,
							TestStatus.ERROR, R.drawable.button_circle_info);
					issueFragment
							.setFixClickListener(infoClickListener(errorInfoResId(error
									.getType())));
					rows.add(issueFragment);
					row++;
				}

				// --- warnings
				// ---- auto correctable
				for (AutoFixableWarning warnings : autoFixableWarnings) {
					FixRowFragment issueFragment = FixRowFragment.newInstance(
							warningText(warnings.getType()), row, index,
							TestStatus.WARNING, R.drawable.button_fix);
					issueFragment.setFixClickListener(fixClickListener(warnings
							.obtainFix(issueFragment)));

					rows.add(issueFragment);
					row++;
				}

				// ---- user correctable
				for (UserFixableWarning warnings : userFixableWarnings) {
					FixRowFragment issueFragment = FixRowFragment.newInstance(
							warningText(warnings.getType()), row, index,
							TestStatus.WARNING, R.drawable.button_config);
					issueFragment.setFixClickListener(fixClickListener(warnings
							.obtainFix(issueFragment, handler)));
					rows.add(issueFragment);
					row++;
				}

				// ---- informational
				for (NonFixableWarning warnings : nonFixableWarnings) {
					FixRowFragment issueFragment = FixRowFragment.newInstance(
							warningText(warnings.getType()), row, index,
							TestStatus.WARNING, R.drawable.button_circle_info);
					issueFragment.setFixClickListener(infoClickListener(warningInfoResId(warnings
							.getType())));
					rows.add(issueFragment);
					row++;
				}
			}
		} else
			// hide the fix container
			fixContainer.setVisibility(View.GONE);

	}

	/**
	 * The add methods only append to their list. Nothing on screen changes until setStatus is
	 * called again.
	 */
	public synchronized final void addUserFixableError(UserFixableError error) {
		userFixableErrors.add(error);
	}

	public synchronized final void addNonFixableError(NonFixableError error) {
		nonFixableErrors.add(error);
	}

	public synchronized final void addAutoFixableError(AutoFixableError error) {
		autoFixableErrors.add(error);
	}

	public synchronized final void addUserFixableWarning(
			UserFixableWarning warning) {
		userFixableWarnings.add(warning);
	}

	public synchronized final void addNonFixableWarning(
			NonFixableWarning warning) {
		nonFixableWarnings.add(warning);
	}

	public synchronized final void addAutoFixableWarning(
			AutoFixableWarning warning) {
		autoFixableWarnings.add(warning);
	}

	/**
	 * Removes attached child rows before dropping them, so they are not left in the child fragment
	 * manager.
	 */
	public synchronized final void clearIssues() {
		userFixableErrors.clear();
		userFixableWarnings.clear();
		nonFixableErrors.clear();
		nonFixableWarnings.clear();
		autoFixableErrors.clear();
		autoFixableWarnings.clear();
		updateFixRows(false);
		rows.clear();
	}

	/**
	 * Called after a fix has run
	 */
	@Override
	public final void onFixApplied(boolean isSuccessful) {
		// Failed fixes leave the row as it is. A successful fix redraws it as OK on the Handler's
		// thread, reusing the details from the last status.
		if (isSuccessful)
			handler.post(new Runnable() {
				@Override
				public final void run() {
					setStatus(TestStatus.OK, details);
				}
			});
	}

	/* PRIVATES */

	private View.OnClickListener fixClickListener(final Fix fix) {
		return new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Each click starts a new thread so that Fix.execute does not block the UI thread.
				// A null fix makes the click do nothing.
				new Thread(new Runnable() {
					@Override
					public final void run() {
						if (fix != null)
							fix.execute();
					}
				}).start();
			}
		};
	}

	/**
	 * Opens a one-button dialog showing the given string resource, inside this fragment's child
	 * fragment manager.
	 */
	private View.OnClickListener infoClickListener(final int resId) {
		return new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				ConfirmDialog dialog = ConfirmDialog.createCenteredDialog(resId,
						R.string.ok);
				// Only the no-SIM info text gets a left-aligned dialog. All other texts are
				// centred.
				if (resId == R.string.error_info_no_sim)
					dialog = ConfirmDialog.createLeftAlignedDialog(resId,
							R.string.ok);
				else
					dialog = ConfirmDialog.createCenteredDialog(resId,
							R.string.ok);
				dialog.show(getChildFragmentManager(), null);
			}
		};

	}

	/**
	 * Does nothing while the row list is empty. Otherwise it attaches or removes all rows in a
	 * single transaction.
	 */
	private synchronized void updateFixRows(boolean visible) {
		if (rows.size() > 0) {
			if (visible) {
				// Rows are added in list order, so they appear in the container in their numbered
				// order.
				FragmentTransaction transaction = getChildFragmentManager()
						.beginTransaction();
				for (int i = 0; i < rows.size(); i++) {
					transaction.add(R.id.FixRowContainer, rows.get(i));
				}
				// commitAllowingStateLoss lets the change go through even after the host has saved
				// its state, and in that case the change can be lost on restore.
				transaction.commitAllowingStateLoss();
			} else {
				FragmentTransaction transaction = getChildFragmentManager()
						.beginTransaction();
				// Removal walks the list from the end, the reverse of the order used when adding.
				for (int i = rows.size() - 1; i >= 0; i--) {
					transaction.remove(rows.get(i));
				}
				transaction.commitAllowingStateLoss();
			}
		}
	}

	/**
	 * Attaches the rows when flag is false and removes them when it is true. The change is made
	 * only if the value actually differs.
	 */
	private synchronized void setExpanded(boolean flag) {
		if (expanded != flag) {
			// Before the view exists, the request is ignored and expanded is left unchanged, so a
			// later call can still take effect.
			if (getView() != null) {
				this.updateFixRows(!flag);
				expanded = flag;
			}
		}
	}

	/**
	 * Maps a warning type to its display string. Types not listed give null, which leaves the
	 * subtitle or row text empty.
	 */
	private String warningText(ConnectivityTestWarning warningKey) {
		String text = null;
		switch (warningKey) {
		case WarningWifiHotSpot:
			text = resources.getString(R.string.warning_wifi_hotspot);
			break;
		case WarningPoorCoverage:
			// The poor-coverage text gets the same signal value that the OK summary uses, for
			// example "-95" gives "<poor coverage text> (-95)". It reads the details stored by the
			// most recent setStatus call.
			final String LABEL = "SIGNAL_STRENGTH_KEY";
			String glue = "";
			if (details != null) {
				String value = (String) details.get(LABEL);
				if (value != null) {
					glue = " (" + value + ")";
				}
			}

			text = resources.getString(R.string.warning_poor_coverage) + glue;
			break;
		case WarningDataRoamingDetected:
			text = resources.getString(R.string.warning_data_roaming_detected);
			break;
		case WarningDataRoamingDisabled:
			text = resources.getString(R.string.warning_data_roaming_disabled);
			break;
		case WarningNetworkSelectionManual:
			text = resources
					.getString(R.string.warning_network_selection_manual_detected);
			break;
		case WarningNoApnDetected:
			text = resources.getString(R.string.warning_no_apn_detected);
			break;
		case WarningTetheringEnabled:
			text = resources.getString(R.string.warning_tethering_enabled);
			break;
		case WarningVpnDetected:
			text = resources.getString(R.string.warning_vpn_detected);
			break;
		case WarningRATChanged:
			text = resources.getString(R.string.warning_rat_changed);
			break;
		case Warning2gDetected:
			text = resources.getString(R.string.warning_2g_detected);
			break;
		default:
			break;
		}
		return text;
	}

	/**
	 * Maps an error type to its display string. Any type not listed gives null.
	 */
	private String errorText(ConnectivityTestError errorKey) {
		String text = null;
		switch (errorKey) {
		case ErrorAirplaneMode:
			text = resources.getString(R.string.error_airplane_mode);
			break;
		case ErrorDataDisabled:
			text = resources.getString(R.string.error_data_disabled);
			break;
		case ErrorEmergencyOnly:
			text = resources.getString(R.string.error_emergency_only);
			break;
		case ErrorNoIpAllocated:
			text = resources.getString(R.string.error_no_ip);
			break;
		case ErrorNoService:
			text = resources.getString(R.string.error_no_service);
			break;
		case ErrorNoSim:
			text = resources.getString(R.string.error_no_sim);
			break;
		case ErrorNoNetOperatorName:
			text = resources.getString(R.string.error_no_operator_name);
			break;
		case ErrorSimLocked:
			text = resources.getString(R.string.error_sim_locked);
			break;
		case ErrorSimPukRequired:
			text = resources.getString(R.string.error_sim_puk_required);
			break;
		case ErrorSimPinRequired:
			text = resources.getString(R.string.error_sim_pin_required);
			break;
		case ErrorSimStatusUnknown:
			text = resources.getString(R.string.error_sim_status_unknown);
			break;
		case ErrorDataTransfer:
			text = resources.getString(R.string.error_data_transfer_failed);
			break;
		case ErrorNoConnectivity:
			text = resources.getString(R.string.error_no_connectivity);
			break;
		case ErrorPdpDrop:
			text = resources.getString(R.string.error_pdp_drop);
			break;
		case ErrorPdpFail:
			text = resources.getString(R.string.error_pdp_fail);
			break;
		case ErrorNoWifiEstablished:
			text = resources.getString(R.string.error_no_wifi_established);
			break;
		case ErrorNoWifiSSIDDetected:
			text = resources.getString(R.string.error_no_wifi_ssid_detected);
			break;
		case ErrorNoDataTechnologyDetected:
			text = resources.getString(R.string.error_no_data_technology_detected);
			break;
		default:
			break;
		}
		return text;
	}

	// INFO DIALOG RES IDS
	private static Integer warningInfoResId(ConnectivityTestWarning warningKey) {
		// Only three warning types have an info text, so any other type gives null.
		Integer resId = null;
		switch (warningKey) {
		case Warning2gDetected:
			resId = R.string.warning_info_2g_detected;
			break;
		case WarningRATChanged:
			resId = R.string.warning_info_rat_changed;
			break;
		case WarningPoorCoverage:
			resId = R.string.warning_info_poor_coverage;
			break;
		}
		return resId;
	}

	private static Integer errorInfoResId(ConnectivityTestError errorKey) {
		// Non-fixable errors whose type is listed here open their matching info string. Any other
		// type gives null.
		Integer resId = null;
		switch (errorKey) {
		case ErrorEmergencyOnly:
			resId = R.string.error_info_emergency_only;
			break;
		case ErrorNoConnectivity:
			resId = R.string.error_info_no_connectivity;
			break;
		case ErrorNoIpAllocated:
			resId = R.string.error_info_no_ip;
			break;
		case ErrorNoService:
			resId = R.string.error_info_no_service;
			break;
		case ErrorNoSim:
			resId = R.string.error_info_no_sim;
			break;
		case ErrorPdpDrop:
			resId = R.string.error_info_pdp_drop;
			break;
		case ErrorPdpFail:
			resId = R.string.error_info_pdp_fail;
			break;
		case ErrorDataTransfer:
			resId = R.string.error_info_data_transfer;
			break;
		case ErrorSimLocked:
			resId = R.string.error_info_sim_pin_locked;
			break;
		case ErrorSimPinRequired:
			resId = R.string.error_info_sim_pin_required;
			break;
		case ErrorSimPukRequired:
			resId = R.string.error_info_sim_puk_required;
			break;
		case ErrorSimStatusUnknown:
			resId = R.string.error_info_sim_status_unknown;
			break;
		case ErrorNoDataTechnologyDetected:
			resId = R.string.error_info_no_data_technology_detected;
		default:
			break;

		}
		return resId;
	}
}
