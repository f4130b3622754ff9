package ch.dorlevan.nxdroid.lib;

import ch.dorlevan.nxdroid.core.persistence.entities.Config;

/**
 * The licences that the server granted to this installation (see ServerConfiguration.getLicense).
 * The passive (QoE) licence allows background monitoring; any licence allows user feedback.
 */
public final class License {
	private final boolean passiveLicense;
	private final boolean activeLicense;

	License(Config config) {
		this.passiveLicense = config != null && Boolean.TRUE.equals(config.getPassiveLicense());
		this.activeLicense = config != null && Boolean.TRUE.equals(config.getActiveLicense());
	}

	public boolean isPassiveMonitoringAllowed() {
		return passiveLicense;
	}

	public boolean isActiveTestingAllowed() {
		return activeLicense;
	}

	public boolean isUserFeedbackAllowed() {
		return passiveLicense || activeLicense;
	}
}
