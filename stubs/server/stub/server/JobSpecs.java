// Stand-in for the measurement server (which dispatches test jobs to devices and is not rebuilt): writes test job specs
// in the layout the app's core.jobs.specs.SpecParser reads, for jobs a test hands to the stand-in.
package stub.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A spec is {@code <data><resource id="jobId">} with the test's fields (name, testTimeout, testCycles,
 * timeBetweenCycles, startPassiveSession, triggerConditions) and {@code <fields id="activeTasks">}: one
 * {@code <resource>} per task with order, repetitions, timeBetweenRepetitions, timeout and the task field
 * (pingTask, httpTransferTask, udpTask...) whose own {@code <resource>} holds the task's parameters.
 */
public final class JobSpecs {

	/** One task of a job: its kind (the task field id, e.g. "pingTask") and parameters. */
	public static final class Task {
		final String kind;
		final Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		int repetitions = 1;
		int timeBetweenRepetitions = 0;
		int timeoutSeconds = 60;

		public Task(String kind) {
			this.kind = kind;
		}

		public Task set(String parameter, Object value) {
			parameters.put(parameter, value);
			return this;
		}

		public Task repetitions(int count, int secondsBetween) {
			this.repetitions = count;
			this.timeBetweenRepetitions = secondsBetween;
			return this;
		}

		public Task timeout(int seconds) {
			this.timeoutSeconds = seconds;
			return this;
		}
	}

	private JobSpecs() {
	}

	/** A ping of the given host (e.g. 127.0.0.1). */
	public static Task ping(String host, int packetSize) {
		return new Task("pingTask").set("hostName", host).set("packetSize", packetSize);
	}

	/** An HTTP GET of the given URL (e.g. a file the stand-in serves). */
	public static Task httpDownload(String url) {
		return new Task("httpTransferTask").set("hostName", url).set("direction", "get");
	}

	/** An HTTP PUT of the given number of bytes to the given URL (e.g. the stand-in's upload URL). */
	public static Task httpUpload(String url, long bytes) {
		return new Task("httpTransferTask").set("hostName", url).set("direction", "put").set("fileSize", bytes);
	}

	/** A UDP exchange with the given peer (e.g. the stand-in's echo peer). */
	public static Task udp(String host, int port, int packets, int packetSize, int intervalMs, int packetTimeoutMs) {
		return new Task("udpTask").set("hostName", host).set("port", port).set("numberPackets", packets)
				.set("packetSize", packetSize).set("packetInterval", intervalMs).set("packetTimeout", packetTimeoutMs);
	}

	/** A spec of one test cycle running the tasks in order; triggerConditions may be null. */
	public static String spec(int jobId, String name, int testTimeoutSeconds, String triggerConditions, Task... tasks) {
		StringBuilder sb = Xml.begin();
		sb.append("<data><resource id=\"").append(jobId).append("\">\n");
		Xml.field(sb, "name", name);
		Xml.field(sb, "testTimeout", testTimeoutSeconds);
		Xml.field(sb, "testCycles", 1);
		Xml.field(sb, "timeBetweenCycles", 0);
		Xml.field(sb, "startPassiveSession", false);
		if (triggerConditions != null) {
			Xml.field(sb, "triggerConditions", triggerConditions);
		}
		sb.append("<fields id=\"activeTasks\">\n");
		int order = 1;
		for (Task task : tasks) {
			sb.append("<resource id=\"").append(order).append("\">\n");
			Xml.field(sb, "order", order);
			Xml.field(sb, "repetitions", task.repetitions);
			Xml.field(sb, "timeBetweenRepetitions", task.timeBetweenRepetitions);
			Xml.field(sb, "timeout", task.timeoutSeconds);
			sb.append("<field id=\"").append(Xml.escape(task.kind)).append("\"><resource id=\"").append(order).append("\">\n");
			for (Map.Entry<String, Object> p : task.parameters.entrySet()) {
				Xml.field(sb, p.getKey(), p.getValue());
			}
			sb.append("</resource></field>\n");
			sb.append("</resource>\n");
			order++;
		}
		sb.append("</fields>\n");
		sb.append("</resource></data>\n");
		return sb.toString();
	}
}
