package ch.dorlevan.nxdroid.core.jobs.tasks.measurement;

import ch.dorlevan.nxdroid.core.jobs.api.JobDetails;
import ch.dorlevan.nxdroid.core.jobs.api.JobEditor;
import ch.dorlevan.nxdroid.core.model.SmsStatus;

public class TextParams extends BaseParams implements JobDetails, JobEditor {

	/**
	 * All fields are boxed or references, so each may be null when unset.
	 */
	public Integer version;

	public Long expiry;

	public String title;

	public String subtitle;

	public String summary;

	public SmsStatus format;

	public Long timestamp;

	public String author;

	public Integer rating;

	public TextParams() {
	}

	/**
	 * Public, unlike the copy constructors of sibling classes; copies references as they are.
	 */
	public TextParams(final TextParams other) {
		super(other);
		title = other.title;
		timestamp = other.timestamp;
		subtitle = other.subtitle;
		author = other.author;
		format = other.format;
		expiry = other.expiry;
		version = other.version;
		summary = other.summary;
		rating = other.rating;
	}

	@Override
	public final JobEditor getEditor() {
		// Returns a separate mutable copy, so edits leave this instance untouched.
		return duplicate();
	}

	public void setFormat(final SmsStatus value) {
		format = value;
	}

	public void setTimestamp(final Long value) {
		timestamp = value;
	}

	public void setExpiry(final Long value) {
		expiry = value;
	}

	public void setTitle(final String value) {
		title = value;
	}

	public void setVersion(final Integer value) {
		version = value;
	}

	public void setSubtitle(final String value) {
		subtitle = value;
	}

	public void setRating(final Integer value) {
		rating = value;
	}

	public void setAuthor(final String value) {
		author = value;
	}

	public void setSummary(final String value) {
		summary = value;
	}

	@Override
	public final JobDetails getDetails() {
		// A read-only snapshot fixed at call time; its setters are no-ops.
		return snapshot();
	}

	public final TextParams duplicate() {
		return new TextParams(this);
	}

	public final TextParamsSnapshot snapshot() {
		return new TextParamsSnapshot(this);
	}
}
