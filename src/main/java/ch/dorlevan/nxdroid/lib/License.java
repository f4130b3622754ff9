package ch.dorlevan.nxdroid.lib;

import ch.dorlevan.nxdroid.core.persistence.entities.Config;

/**
 * The licences that the server granted to this installation (see ServerConfiguration.getLicense).
 * The QoE status allows passive sessions (background monitoring) and feedback sessions.
 */
public final class License {
	private final boolean passiveLicense;
	private final boolean activeLicense;
	private final boolean feedbackLicense;

	License(Config config) {
		// the QoE status flags, as the engine reads them when it logs a feedback
		this.passiveLicense = config != null && Boolean.TRUE.equals(config.getPassiveSessionsAllowed());
		this.activeLicense = config != null && Boolean.TRUE.equals(config.getActiveLicense());
		this.feedbackLicense = config != null && Boolean.TRUE.equals(config.getFeedbackSessionsAllowed());
	}

	public boolean isPassiveMonitoringAllowed() {
		return passiveLicense;
	}

	public boolean isActiveTestingAllowed() {
		return activeLicense;
	}

	public boolean isUserFeedbackAllowed() {
		return feedbackLicense;
	}
}
