/*
 * BaseParams that also holds a list of TextParams items. Copies and snapshots each get their own
 * list, though they share the TextParams elements themselves.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.measurement;

import ch.dorlevan.nxdroid.core.jobs.api.JobDetails;
import ch.dorlevan.nxdroid.core.jobs.api.JobEditor;

import java.util.ArrayList;
import java.util.List;

public class ItemsParams extends BaseParams implements JobDetails, JobEditor {

	public List<TextParams> items = new ArrayList<TextParams>();

	public ItemsParams() {
	}

	public ItemsParams(final ItemsParams other) {
		super(other);
		items = new ArrayList<TextParams>(other.items);
	}

	@Override
	public final JobEditor getEditor() {
		return new ItemsParams(this);
	}

	public void setItems(final List<TextParams> value) {
		// Copies the given list, so later changes to the caller's list are not seen; a null value
		// throws NullPointerException.
		this.items = new ArrayList<TextParams>(value);
	}

	@Override
	public final JobDetails getDetails() {
		return snapshot();
	}

	public final ItemsParamsSnapshot snapshot() {
		return new ItemsParamsSnapshot(this);
	}
}
