package ch.dorlevan.nxdroid.lib.test.spec;

import ch.dorlevan.nxdroid.core.jobs.specs.BrowsingSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.lib.Types;

/**
 * A web browsing task: the page that is loaded.
 */
public final class BrowsingTask extends Task {
	private final String url;

	BrowsingTask(BrowsingSpec spec, LoopSpec loopSpec) {
		super(Types.TaskType.Browsing, spec, loopSpec);
		this.url = spec.label;
	}

	public String getUrl() {
		return url;
	}
}
