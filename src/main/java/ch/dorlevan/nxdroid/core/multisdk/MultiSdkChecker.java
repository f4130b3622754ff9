/*
 * Decides whether another installed app conflicts with this one, using two rule lists from
 * configuration. Greater rules flag a conflict when the named package is installed at or above the
 * rule's version code. Lesser rules flag one when it is installed at or below. Each list is parsed
 * on first use and kept in a static field. Parsing first tries a JSON array of objects with
 * packageName and versionCode, then falls back to semicolon-separated name:code pairs. Rules
 * naming this app's own package are skipped.
 */
package ch.dorlevan.nxdroid.core.multisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.util.Pair;

import ch.dorlevan.nxdroid.core.NxConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MultiSdkChecker {
	// Rules are a JSON array or the legacy format <package name>:<version code>;<package name2>:<version code>;...
	private static List<Pair<String, Integer>> greaterRules = null;
	/**
	 * parseRules never returns null, so after the first hasConflictingApp call these hold lists
	 * and are not parsed again.
	 */
	private static List<Pair<String, Integer>> lesserRules = null;

	/**
	 * Returns -1 when the package is not installed, which tells the callers to ignore the rule.
	 */
	private static int getVersionCode(PackageManager packageManager, String packageName) {
		int versionCode = -1;

		try {
			PackageInfo info = packageManager.getPackageInfo(packageName, 128);
			if (info != null)
				versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return versionCode;
	}

	@SuppressLint("NewApi")
	private static List<Pair<String, Integer>> parseRules(String rules) {
		List<Pair<String, Integer>> list = null;
		if (rules != null) {
			rules = rules.trim();

			if (!rules.isEmpty()) {
				// Try to parse the JsonRules
				list = parseJsonRules(rules);
				if (list == null) {
					// Json parsing did not worked, try the old format
					// Supporting Legacy Rules
					if (rules != null && !rules.isEmpty()) {
						// Legacy format, for example "a.b:5;c.d:0" gives only ("a.b", 5). c.d is
						// dropped because its code is not above zero, and pieces without exactly
						// one colon are skipped. A non-numeric code throws NumberFormatException,
						// which is not caught here.
						String[] spl = rules.split(";");
						list = new ArrayList<Pair<String, Integer>>();
						for (String s : spl) {
							String[] spl2 = s.split(":");
							if (spl2.length == 2) {
								int vCode = Integer.valueOf(spl2[1].trim());
								if (vCode > 0) {
									list.add(new Pair<String, Integer>(spl2[0].trim(), vCode));
								}
							}
						}
					}
				}
			}
		}

		// Null or blank input yields an empty list, never null.
		return list == null ? new ArrayList<Pair<String, Integer>>() : list;
	}

	public static boolean hasConflictingApp(Context context) {
		if (context == null)
			return false;

		PackageManager packageManager = context.getPackageManager();
		if (packageManager == null)
			return false;

		boolean conflict = false;

		String myPackageName = context.getPackageName();

		if (greaterRules == null) {
			greaterRules = parseRules(NxConfig.multiSdkRuleGreater);
		}

		if (lesserRules == null) {
			lesserRules = parseRules(NxConfig.multiSdkRuleLesser);
		}

		if (greaterRules != null) {
			for (Pair<String, Integer> rule : greaterRules) {
				if (!myPackageName.equals(rule.first)) {
					int versionCode = rule.second;
					int conflictVersionCode = getVersionCode(packageManager, rule.first);
					// For example, with rule ("x", 10), an installed version code of 12 or 10 is a
					// conflict, and 9 is not.
					if (conflictVersionCode != -1 && conflictVersionCode >= versionCode) {
						conflict = true;
						break;
					}
				}
			}
		}

		// Lesser rules are consulted only when no greater rule matched. With rule ("x", 10), an
		// installed version code of 8 is a conflict.
		if (!conflict) {
			if (lesserRules != null) {
				for (Pair<String, Integer> rule : lesserRules) {
					if (!myPackageName.equals(rule.first)) {
						int versionCode = rule.second;
						int conflictVersionCode = getVersionCode(packageManager, rule.first);
						if (conflictVersionCode != -1 && conflictVersionCode <= versionCode) {
							conflict = true;
							break;
						}
					}
				}
			}
		}

		return conflict;
	}

	private static List<Pair<String, Integer>> parseJsonRules(String jsonString) {
		try {
			// Text that is not a JSON array throws here and returns null, which sends parseRules
			// to the legacy format. An empty array also returns null; "[]" then has no colon, so
			// the result is an empty list.
			JSONArray jRules = new JSONArray(jsonString);
			if (jRules.length() > 0) {
				List<Pair<String, Integer>> rules = new ArrayList<Pair<String, Integer>>();

				try {
					for (int i = 0; i < jRules.length(); i++) {
						JSONObject jRule = jRules.getJSONObject(i);
						String packageName = jRule.getString("packageName");

						String versionCodeStr = jRule.getString("versionCode");
						// versionCode is read as a string and trimmed before being converted;
						// codes not above zero are dropped.
						int vCode = Integer.valueOf(versionCodeStr.trim());
						if (vCode > 0) {
							rules.add(new Pair<String, Integer>(packageName.trim(), vCode));
						}
					}

					// An array whose entries all have non-positive codes returns an empty list
					// rather than null, so the legacy format is not tried.
					return rules;
				} catch (JSONException ex) {
					// If parsing is not successful, but the rules are JSON, we will use what we have parsed sofar
					return rules;
				}
			}
		} catch (JSONException e) {
		}

		return null;
	}

}
