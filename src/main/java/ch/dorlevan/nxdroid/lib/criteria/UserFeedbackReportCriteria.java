package ch.dorlevan.nxdroid.lib.criteria;

import ch.dorlevan.nxdroid.lib.Types;

/**
 * Filters for UserFeedbackReport.find. A null value does not filter.
 */
public final class UserFeedbackReportCriteria {
	private Types.UserFeedbackType type;
	private Types.UserFeedbackCategory category;

	public Types.UserFeedbackType getType() {
		return type;
	}

	public void setType(Types.UserFeedbackType type) {
		this.type = type;
	}

	public Types.UserFeedbackCategory getCategory() {
		return category;
	}

	public void setCategory(Types.UserFeedbackCategory category) {
		this.category = category;
	}
}
