// Stand-in for the SurveyMonkey Android SDK's SMError (com.surveymonkey.surveymonkeyandroidsdk, not served): why a survey could not be taken, with its numeric error code.
package com.surveymonkey.surveymonkeyandroidsdk.utils;

public class SMError extends Exception {

	private static final long serialVersionUID = 1L;

	/** One of the ErrorType codes. */
	public final int errorCode;

	public SMError(ErrorType type, String description) {
		super(description);
		this.errorCode = type.errorCode;
	}

	public enum ErrorType {
		ERROR_CODE_TOKEN(1),
		ERROR_CODE_BAD_CONNECTION(2),
		ERROR_CODE_RESPONSE_PARSE_FAILED(3),
		ERROR_CODE_COLLECTOR_CLOSED(4),
		ERROR_CODE_INTERNAL_SERVER_ERROR(5),
		ERROR_CODE_SURVEY_DELETED(6),
		ERROR_CODE_NONEXISTENT_LINK(7);

		public final int errorCode;

		ErrorType(int errorCode) {
			this.errorCode = errorCode;
		}
	}
}
