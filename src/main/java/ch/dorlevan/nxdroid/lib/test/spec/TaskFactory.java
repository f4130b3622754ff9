package ch.dorlevan.nxdroid.lib.test.spec;

import ch.dorlevan.nxdroid.core.jobs.specs.BrowsingSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.CallSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.FtpSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.HttpSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.PingTask2;
import ch.dorlevan.nxdroid.core.jobs.specs.SmsTask2;
import ch.dorlevan.nxdroid.core.jobs.specs.UdpTask2;
import ch.dorlevan.nxdroid.core.jobs.specs.VideoStreamingSpec;
import ch.dorlevan.nxdroid.core.model.CallDirection;
import ch.dorlevan.nxdroid.lib.Types;

/**
 * Makes the library task for an engine task spec and the loop spec that repeats it.
 */
public final class TaskFactory {

	private TaskFactory() {
	}

	/** A spec of a kind without its own task class gives a plain Task of type Unknown. */
	public static Task createTask(JobSpec spec, LoopSpec loopSpec) {
		if (spec instanceof HttpSpec) {
			HttpSpec http = (HttpSpec) spec;
			return http.streaming ? new HttpStreamsTask(http, loopSpec) : new HttpTask(http, loopSpec);
		} else if (spec instanceof FtpSpec) {
			return new FtpTask((FtpSpec) spec, loopSpec);
		} else if (spec instanceof PingTask2) {
			return new PingTask((PingTask2) spec, loopSpec);
		} else if (spec instanceof UdpTask2) {
			return new UdpTask((UdpTask2) spec, loopSpec);
		} else if (spec instanceof SmsTask2) {
			return new SmsTask((SmsTask2) spec, loopSpec);
		} else if (spec instanceof CallSpec) {
			CallSpec call = (CallSpec) spec;
			return call.callType == CallDirection.Mtc ? new MTCallTask(call, loopSpec) : new MOCallTask(call, loopSpec);
		} else if (spec instanceof BrowsingSpec) {
			return new BrowsingTask((BrowsingSpec) spec, loopSpec);
		} else if (spec instanceof VideoStreamingSpec) {
			return new VideoStreamingTask((VideoStreamingSpec) spec, loopSpec);
		}
		return new Task(Types.TaskType.Unknown, spec, loopSpec);
	}

	static Types.NetDirection toNetDirection(ch.dorlevan.nxdroid.core.model.NetDirection direction) {
		if (direction == null) {
			return Types.NetDirection.Unknown;
		}
		return direction == ch.dorlevan.nxdroid.core.model.NetDirection.Up ? Types.NetDirection.Upload : Types.NetDirection.Download;
	}
}
