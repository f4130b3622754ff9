package ch.dorlevan.nxdroid.lib;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;

/**
 * What the measurement server told this installation: its client and user ids, its licences, the
 * answer to the last request and whether global coverage maps may be requested. Every getter reads
 * the engine's current state.
 */
public final class ServerConfiguration {

	ServerConfiguration() {
	}

	private static Client currentClient() {
		NxCore core = NxCore.getInstance();
		if (core == null || core.persistence == null) {
			return null;
		}
		return core.persistence.clientRegistry.getCurrentClient();
	}

	private static Config currentConfig() {
		NxCore core = NxCore.getInstance();
		Client client = currentClient();
		if (client == null) {
			return null;
		}
		return core.persistence.configCache.getConfig(client.getInstallId());
	}

	/** The client id that the server gave, or null before the first registration. */
	public String getClientId() {
		Config config = currentConfig();
		return config == null ? null : config.getClientId();
	}

	/** The user id of the current client, or null when there is no client. */
	public String getUserId() {
		Client client = currentClient();
		return client == null ? null : client.getUserId();
	}

	/** True when the server has registered the current client. */
	public boolean isClientRegistered() {
		Client client = currentClient();
		return client != null && client.getStatus() == Client.Status.Registered;
	}

	/** The licences of the current client; none when there is no client. */
	public License getLicense() {
		return new License(currentConfig());
	}

	/** The answer of the server to the last request. */
	public Types.HttpResponse getLastServerResponseCode() {
		return Types.HttpResponse.fromCode(SettingsStore.getLastServerResponseCode());
	}

	/** True unless the server disabled heat map (global coverage) requests. */
	public boolean isGlobalCoverageAvailable() {
		Config config = currentConfig();
		return config != null && config.getAllowHeatMapRequests() != null
				&& config.getAllowHeatMapRequests() != Config.HeatMapSetting.DISABLED;
	}
}
