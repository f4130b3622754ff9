/*
 * Base of all profiling events. At construction it captures the name, phase, a nanoTime timestamp,
 * the current bucket's network id and the thread id, and toString renders them as one
 * comma-separated line.
 */
package ch.dorlevan.nxdroid.core.profiling.event;

import android.os.Process;
import android.text.TextUtils;

import ch.dorlevan.nxdroid.core.NxCore;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;

public abstract class ProfilingEvent{
	protected LinkedList<String> tags = new LinkedList<String>();
	HashMap<String, Object> args = new HashMap<String, Object>();
	private final String name;
	private char phase;
	protected long timestamp;
	private String sessionId;
	private int threadId;

	public ProfilingEvent(final String name) {
		this.name = name;
		// getPhase is called from the base constructor before subclass fields are set, so
		// overrides must return a constant.
		this.phase = this.getPhase();
		this.timestamp = System.nanoTime();
		// Falls back to "0" when the current bucket has no network id.
		this.sessionId = "0";
		if(NxCore.getInstance().bufferStore.currentBucket.networkId != null)
			this.sessionId = NxCore.getInstance().bufferStore.currentBucket.networkId;

		this.threadId = Process.myTid();
	}

	abstract char getPhase();

	public final void addTag(final String tag) {
		this.tags.add(tag);
	}

	public boolean isValid() {
		return !((this.phase == '\0') || (this.timestamp == 0) || this.sessionId.isEmpty() || (this.threadId == 0) || this.name.isEmpty());
	}

	@Override
	public String toString() {
		final List<String> argsString = new LinkedList<String>();
		for (final Entry<String, Object> arg : this.args.entrySet()) {
			// Only String and Integer values are written, as key:value pairs joined by '|'; values
			// of other types are dropped, and the order follows HashMap iteration.
			if (arg.getValue() instanceof String)
				argsString.add(String.format("%s:%s", arg.getKey(), arg.getValue()));
			else if (arg.getValue() instanceof Integer)
				argsString.add(String.format("%s:%d", arg.getKey(), (Integer)arg.getValue()));
		}

		return String.format("%s,%s,%c,%d,%s,%s", this.name, TextUtils.join("|", this.tags), this.phase, this.timestamp, this.threadId, TextUtils.join("|", argsString));
	}
}
