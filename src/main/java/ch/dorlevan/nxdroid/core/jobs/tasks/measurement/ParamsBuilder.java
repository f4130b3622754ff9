/*
 * BaseParams extended with a from and to time, a range type, a sample count, a quality status,
 * bitrate, width, height, frame rate and a label. Each of these is a protected field with a
 * setter, and each except label also has a getter. getEditor yields a new ParamsBuilder copy and
 * getDetails yields a ParamsSnapshot; both are built through the copy constructor.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.measurement;

import ch.dorlevan.nxdroid.core.jobs.api.JobDetails;
import ch.dorlevan.nxdroid.core.jobs.api.JobEditor;
import ch.dorlevan.nxdroid.core.model.CallStatuses.AccessStatus;
import ch.dorlevan.nxdroid.core.model.CallStatuses.RetainabilityStatus;

public class ParamsBuilder extends BaseParams implements JobDetails, JobEditor {

	/**
	 * All fields are boxed and start null, so every getter may return null until its setter has
	 * run.
	 */
	protected Long fromTime;
	protected Long toTime;
	protected AccessStatus rangeType;
	protected Integer sampleCount;
	protected RetainabilityStatus quality;
	protected Integer bitrate;
	protected Integer width;
	protected Integer height;
	protected Integer frameRate;
	protected String label;

	public ParamsBuilder() {
	}

	/**
	 * Copies field by field after super(other) has copied the base fields and shared spec; any new
	 * field added here must also be copied here, or copies and snapshots lose it.
	 */
	public ParamsBuilder(final ParamsBuilder other) {
		super(other);
		fromTime = other.fromTime;
		toTime = other.toTime;
		rangeType = other.rangeType;
		sampleCount = other.sampleCount;
		quality = other.quality;
		bitrate = other.bitrate;
		width = other.width;
		height = other.height;
		frameRate = other.frameRate;
		label = other.label;
	}

	@Override
	public final JobEditor getEditor() {
		return new ParamsBuilder(this);
	}

	public void setRangeType(final AccessStatus value) {
		rangeType = value;
	}

	public void setQuality(final RetainabilityStatus value) {
		quality = value;
	}

	public void setFromTime(final Long value) {
		fromTime = value;
	}

	public void setToTime(final Long value) {
		toTime = value;
	}

	public void setLabel(final String value) {
		label = value;
	}

	public void setSampleCount(final Integer value) {
		sampleCount = value;
	}

	public void setFrameRate(final Integer value) {
		frameRate = value;
	}

	/**
	 * Takes a primitive that is boxed on store, so this setter cannot reset bitrate to null; the
	 * same holds for setWidth and setHeight.
	 */
	public void setBitrate(final int value) {
		bitrate = value;
	}

	public void setWidth(final int value) {
		width = value;
	}

	public void setHeight(final int value) {
		height = value;
	}

	@Override
	public final JobDetails getDetails() {
		return snapshot();
	}

	public final ParamsSnapshot snapshot() {
		return new ParamsSnapshot(this);
	}

	public final Long getFromTime() {
		return fromTime;
	}

	public final Long getToTime() {
		return toTime;
	}

	public final AccessStatus getRangeType() {
		return rangeType;
	}

	public final Integer getSampleCount() {
		return sampleCount;
	}

	public final RetainabilityStatus getQuality() {
		return quality;
	}

	public final Integer getBitrate() {
		return bitrate;
	}

	public final Integer getWidth() {
		return width;
	}

	public final Integer getHeight() {
		return height;
	}

	public final Integer getFrameRate() {
		return frameRate;
	}
}
