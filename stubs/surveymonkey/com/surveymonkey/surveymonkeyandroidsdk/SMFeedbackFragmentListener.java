// Stand-in for the SurveyMonkey Android SDK's SMFeedbackFragmentListener (not served): how an SMFeedbackFragment hands its outcome to the activity (or parent fragment) hosting it.
package com.surveymonkey.surveymonkeyandroidsdk;

import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONObject;

public interface SMFeedbackFragmentListener {

	void onSurveyCompleted(JSONObject response);

	void onSurveyFailed(SMError error);
}
