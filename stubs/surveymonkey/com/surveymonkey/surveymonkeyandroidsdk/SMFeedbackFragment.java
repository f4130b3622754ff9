// Stand-in for the SurveyMonkey Android SDK's SMFeedbackFragment (not served): shows the survey address in a WebView and reports completion or failure to its SMFeedbackFragmentListener host.
package com.surveymonkey.surveymonkeyandroidsdk;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONException;
import org.json.JSONObject;

public class SMFeedbackFragment extends Fragment {

	public static final String TAG = "SMFeedbackFragment";

	private static final String ARG_SURVEY_URL = "surveyUrl";
	private static final String ARG_SURVEY_HTML = "surveyHtml";
	private static final String ARG_SHOW_ERROR_PAGE = "showErrorPage";

	private String surveyUrl;
	private TextView addressView;
	private WebView webView;
	private boolean finished;

	/**
	 * @param surveyUrl     the survey's web address
	 * @param surveyHtml    page already fetched for that address, or null to load the address
	 * @param showErrorPage whether a failure is also written into the fragment's own view
	 */
	public static SMFeedbackFragment newInstance(String surveyUrl, String surveyHtml, boolean showErrorPage) {
		Bundle args = new Bundle();
		args.putString(ARG_SURVEY_URL, surveyUrl);
		args.putString(ARG_SURVEY_HTML, surveyHtml);
		args.putBoolean(ARG_SHOW_ERROR_PAGE, showErrorPage);
		SMFeedbackFragment fragment = new SMFeedbackFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		surveyUrl = args.getString(ARG_SURVEY_URL);
		String surveyHtml = args.getString(ARG_SURVEY_HTML);

		LinearLayout layout = new LinearLayout(inflater.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		addressView = new TextView(inflater.getContext());
		addressView.setText(surveyUrl);
		layout.addView(addressView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		webView = new WebView(inflater.getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new SurveyClient());
		layout.addView(webView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		if (surveyUrl == null || Uri.parse(surveyUrl).getHost() == null) {
			fail(SMError.ErrorType.ERROR_CODE_NONEXISTENT_LINK, "Not a survey address: " + surveyUrl);
		} else if (surveyHtml != null) {
			webView.loadDataWithBaseURL(surveyUrl, surveyHtml, "text/html", "UTF-8", null);
		} else {
			webView.loadUrl(surveyUrl);
		}
		return layout;
	}

	@Override
	public void onDestroyView() {
		if (webView != null) {
			webView.stopLoading();
			webView.destroy();
			webView = null;
		}
		addressView = null;
		super.onDestroyView();
	}

	/** A page reached from the survey whose path names a thank-you or completion page ends the survey. */
	private boolean isCompletionPage(String url) {
		if (url == null || url.equals(surveyUrl)) {
			return false;
		}
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		}
		path = path.toLowerCase();
		return path.contains("thanks") || path.contains("complete");
	}

	/** The answer handed back: the addresses involved and every query parameter of the completion page. */
	private void complete(String completionUrl) {
		JSONObject response = new JSONObject();
		try {
			response.put("surveyUrl", surveyUrl);
			response.put("completionUrl", completionUrl);
			Uri uri = Uri.parse(completionUrl);
			for (String name : uri.getQueryParameterNames()) {
				response.put(name, uri.getQueryParameter(name));
			}
		} catch (JSONException | UnsupportedOperationException e) {
			fail(SMError.ErrorType.ERROR_CODE_RESPONSE_PARSE_FAILED, "Cannot read the survey response: " + e.getMessage());
			return;
		}
		if (finished) {
			return;
		}
		finished = true;
		SMFeedbackFragmentListener listener = listener();
		if (listener != null) {
			listener.onSurveyCompleted(response);
		}
	}

	private void fail(SMError.ErrorType type, String description) {
		if (finished) {
			return;
		}
		finished = true;
		Bundle args = getArguments();
		if (args != null && args.getBoolean(ARG_SHOW_ERROR_PAGE) && addressView != null) {
			addressView.setText(surveyUrl + "\n" + description);
			if (webView != null) {
				webView.setVisibility(View.GONE);
			}
		}
		SMFeedbackFragmentListener listener = listener();
		if (listener != null) {
			listener.onSurveyFailed(new SMError(type, description));
		}
	}

	private SMFeedbackFragmentListener listener() {
		if (getParentFragment() instanceof SMFeedbackFragmentListener) {
			return (SMFeedbackFragmentListener) getParentFragment();
		}
		if (getActivity() instanceof SMFeedbackFragmentListener) {
			return (SMFeedbackFragmentListener) getActivity();
		}
		return null;
	}

	private static SMError.ErrorType errorForStatus(int status) {
		if (status == 401) {
			return SMError.ErrorType.ERROR_CODE_TOKEN;
		} else if (status == 403) {
			return SMError.ErrorType.ERROR_CODE_COLLECTOR_CLOSED;
		} else if (status == 404) {
			return SMError.ErrorType.ERROR_CODE_NONEXISTENT_LINK;
		} else if (status == 410) {
			return SMError.ErrorType.ERROR_CODE_SURVEY_DELETED;
		} else if (status >= 500) {
			return SMError.ErrorType.ERROR_CODE_INTERNAL_SERVER_ERROR;
		}
		return SMError.ErrorType.ERROR_CODE_BAD_CONNECTION;
	}

	private final class SurveyClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			if (isCompletionPage(url)) {
				complete(url);
			}
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			if (request.isForMainFrame()) {
				fail(SMError.ErrorType.ERROR_CODE_BAD_CONNECTION, String.valueOf(error.getDescription()));
			}
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
			if (request.isForMainFrame() && response.getStatusCode() >= 400) {
				fail(errorForStatus(response.getStatusCode()),
						"HTTP " + response.getStatusCode() + " for " + request.getUrl());
			}
		}
	}
}
