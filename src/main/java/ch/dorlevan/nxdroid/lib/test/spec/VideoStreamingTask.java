package ch.dorlevan.nxdroid.lib.test.spec;

import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.VideoStreamingSpec;
import ch.dorlevan.nxdroid.lib.Types;

/**
 * A video streaming task: the video that is played and for how many seconds.
 */
public final class VideoStreamingTask extends Task {
	private final String videoID;
	private final Integer length;

	VideoStreamingTask(VideoStreamingSpec spec, LoopSpec loopSpec) {
		super(Types.TaskType.VideoStreaming, spec, loopSpec);
		this.videoID = spec.label;
		this.length = spec.index;
	}

	public String getVideoID() {
		return videoID;
	}

	public Integer getLength() {
		return length;
	}
}
