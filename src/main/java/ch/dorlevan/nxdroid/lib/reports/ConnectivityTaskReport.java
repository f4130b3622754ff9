package ch.dorlevan.nxdroid.lib.reports;

import android.os.Bundle;

import ch.dorlevan.nxdroid.core.connectivity.ConnectivityError;
import ch.dorlevan.nxdroid.core.connectivity.ConnectivityWarning;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.connectivity.AutoFixableError;
import ch.dorlevan.nxdroid.lib.connectivity.AutoFixableWarning;
import ch.dorlevan.nxdroid.lib.connectivity.NonFixableError;
import ch.dorlevan.nxdroid.lib.connectivity.NonFixableWarning;
import ch.dorlevan.nxdroid.lib.connectivity.UserFixableError;
import ch.dorlevan.nxdroid.lib.connectivity.UserFixableWarning;
import ch.dorlevan.nxdroid.lib.connectivity.impl.ErrorFixFactory;
import ch.dorlevan.nxdroid.lib.connectivity.impl.WarningFixFactory;
import ch.dorlevan.nxdroid.lib.util.TypeConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of one step of a connectivity test: its errors and warnings, sorted by how they can
 * be fixed, and the extra values of the step. Data disabled and tethering the library fixes by
 * itself; issues with another fix are for the user to fix in the settings; the rest have no fix.
 */
public final class ConnectivityTaskReport {
	private final Types.ConnectivityTaskType connectivityTaskType;
	private final Bundle bundle;
	private final List<AutoFixableError> autoFixableErrorList = new ArrayList<AutoFixableError>();
	private final List<UserFixableError> userFixableErrorList = new ArrayList<UserFixableError>();
	private final List<NonFixableError> nonFixableErrorList = new ArrayList<NonFixableError>();
	private final List<AutoFixableWarning> autoFixableWarningList = new ArrayList<AutoFixableWarning>();
	private final List<UserFixableWarning> userFixableWarningList = new ArrayList<UserFixableWarning>();
	private final List<NonFixableWarning> nonFixableWarningList = new ArrayList<NonFixableWarning>();

	public ConnectivityTaskReport(int connTaskTypeId, List<ConnectivityError> errors, List<ConnectivityWarning> warnings, Bundle args) {
		this.connectivityTaskType = TypeConverter.toConnectivityTaskType(connTaskTypeId);
		this.bundle = args;
		if (errors != null) {
			for (ConnectivityError coreError : errors) {
				Types.ConnectivityTestError error = TypeConverter.toConnectivityTestError(coreError);
				if (error == null) {
					continue;
				}
				if (error == Types.ConnectivityTestError.ErrorDataDisabled) {
					autoFixableErrorList.add(new AutoFixableError(error));
				} else if (ErrorFixFactory.createErrorFix(error, null, null) != null) {
					userFixableErrorList.add(new UserFixableError(error));
				} else {
					nonFixableErrorList.add(new NonFixableError(error));
				}
			}
		}
		if (warnings != null) {
			for (ConnectivityWarning coreWarning : warnings) {
				Types.ConnectivityTestWarning warning = TypeConverter.toConnectivityTestWarning(coreWarning);
				if (warning == null) {
					continue;
				}
				if (warning == Types.ConnectivityTestWarning.WarningTetheringEnabled) {
					autoFixableWarningList.add(new AutoFixableWarning(warning));
				} else if (WarningFixFactory.createWarningFix(warning, null, null) != null) {
					userFixableWarningList.add(new UserFixableWarning(warning));
				} else {
					nonFixableWarningList.add(new NonFixableWarning(warning));
				}
			}
		}
	}

	public Types.ConnectivityTaskType getConnectivityTaskType() {
		return connectivityTaskType;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public List<AutoFixableError> getAutoFixableErrorList() {
		return autoFixableErrorList;
	}

	public List<UserFixableError> getUserFixableErrorList() {
		return userFixableErrorList;
	}

	public List<NonFixableError> getNonFixableErrorList() {
		return nonFixableErrorList;
	}

	public List<AutoFixableWarning> getAutoFixableWarningList() {
		return autoFixableWarningList;
	}

	public List<UserFixableWarning> getUserFixableWarningList() {
		return userFixableWarningList;
	}

	public List<NonFixableWarning> getNonFixableWarningList() {
		return nonFixableWarningList;
	}
}
