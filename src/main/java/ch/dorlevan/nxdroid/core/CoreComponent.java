package ch.dorlevan.nxdroid.core;

import ch.dorlevan.nxdroid.core.export.AbstractSessionFlusher;
import ch.dorlevan.nxdroid.core.export.CronTriggerScheduler;
import ch.dorlevan.nxdroid.core.export.JobLogAgent;
import ch.dorlevan.nxdroid.core.persistence.JobExecutionDatabase;
import ch.dorlevan.nxdroid.core.persistence.LogDatabase;

public abstract class CoreComponent implements NxCore.TickHandler {

	public LogDatabase store = null;
	public JobExecutionDatabase repository = null;
	public JobLogAgent collector = null;
	public AbstractSessionFlusher reporter = null;
	public CronTriggerScheduler scheduler = null;

	/**
	 * Needs NxCore's persistence storage ready first. The other fields stay null here, and each
	 * call replaces scheduler with a new scheduler.
	 */
	@Override
	public void init() {
		this.scheduler = new CronTriggerScheduler(NxCore.getInstance().persistence.clientRegistry.getCurrentClient());
	}
}
