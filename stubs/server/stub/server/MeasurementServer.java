// Stand-in for the measurement server (which dispatches test jobs to devices and is not rebuilt): a plain HTTP server on
// 127.0.0.1 that answers each request the app sends, in the format the app's parsers read, from what it was sent and
// what it holds. It keeps what is uploaded, hands out the jobs it is given, serves the coverage data, task-killer list,
// files and update package it is given, and runs a UDP echo peer for the UDP test job.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The paths it answers ({endpoint} is {@link #serverEndPoint()}; any path prefix before the company id is taken):
 * <ul>
 * <li>POST {endpoint}/{companyId}/installationValidator/{userId}/{installId}: registers the installation from the
 * request's fields; answers the server info (serverGMTTimestamp, securedMsgInDB, timeZoneOffset, ESHostingWSUrl,
 * ESProcessWSUrl, expectedMsgInQueue, userProfileUrl, clientId, qoeStatus, qosStatus) with a TTL header.</li>
 * <li>GET {endpoint}/{companyId}/userProfile/{id}: the configuration it holds, the jobs ("jobs": id, lastUpdate,
 * license, jobDetailsUrl), the operator white list, and the update (versionNumber, versionFileURL) if it holds one.</li>
 * <li>GET /jobs/{jobId}: the job spec it was given.</li>
 * <li>POST {endpoint}/{companyId}/queue/{userId}/{installId}: queues a log packet (packet_id, recoverable, version,
 * sessionType, license, sessionTrigger, partTrigger); answers securedMsgInDB and expectedMsgIdInQueue (200, or
 * 442 when the packet is not the one expected).</li>
 * <li>PUT / or /hosting/...: a log-packet zip (checked against its Content-MD5).</li>
 * <li>GET {endpoint}/{companyId}/heatMaps/passive: the coverage cells it holds that match the request's headers, as
 * BinData (header bindata: true) or XML.</li>
 * <li>GET /updates/{file}: the update package it holds.</li>
 * <li>GET /config/task_killers/taskKillersv2.json: the task-killer list it was given ({"appKillers": [...]}).</li>
 * <li>GET /config/{code}.json: the configuration-code lookup, refused (404) for every code.</li>
 * <li>GET or PUT /files/{name}: a file it serves for download tests, and the body of upload tests.</li>
 * </ul>
 * Installations that are blacklisted get 447; requests whose Authorization (base64 of installId:userId) names no
 * installation it registered get 401.
 */
public final class MeasurementServer {

	/** The path of the task-killer list (as in the app's default AppKillersJSONUrl). */
	public static final String TASK_KILLERS_PATH = "/config/task_killers/taskKillersv2.json";
	/** The path prefix of the configuration-code lookup. */
	public static final String CONFIG_CODE_PATH = "/config/";
	/** The path prefix the stand-in hands out as server endpoint. */
	public static final String ENDPOINT_PATH = "/esb";

	private static final int AUTH_NONE = 0, AUTH_OK = 1, AUTH_UNKNOWN = 2, AUTH_BLACKLISTED = 3;

	private static final class Failure {
		final String pathPart;
		final int status;
		final String body;

		Failure(String pathPart, int status, String body) {
			this.pathPart = pathPart;
			this.status = status;
			this.body = body;
		}
	}

	private static final class HeldJob {
		final int id;
		final String spec;
		final String license;
		final String lastUpdate;

		HeldJob(int id, String spec, String license, String lastUpdate) {
			this.id = id;
			this.spec = spec;
			this.license = license;
			this.lastUpdate = lastUpdate;
		}
	}

	private static final class Body {
		long size;
		byte[] kept;
		byte[] md5;
	}

	private final int requestedPort;
	private final int requestedUdpPort;
	private HttpServer http;
	private ExecutorService executor;
	private UdpEchoPeer udp;
	private String baseUrl;

	// What it was given
	private Integer companyId;
	private final Map<String, String> config = new LinkedHashMap<String, String>();
	private final List<String[]> operators = new ArrayList<String[]>();
	private final Map<Integer, HeldJob> jobs = new TreeMap<Integer, HeldJob>();
	private long lastJobUpdate;
	private final Coverage coverage = new Coverage();
	private List<String> taskKillers;
	private final Map<String, byte[]> servedFiles = new LinkedHashMap<String, byte[]>();
	private String updateVersion;
	private String updateFileName;
	private byte[] updatePackage;
	private int ttlSeconds = 3600;
	private int qoeStatus = 3;
	private int qosStatus = 3;
	private TimeZone timeZone = TimeZone.getTimeZone("UTC");
	private long maxUploadBytes = Long.MAX_VALUE;
	private int keepLimit = 16 * 1024 * 1024;
	private final Deque<Failure> failures = new ArrayDeque<Failure>();

	// What it was sent
	private final Map<String, Installation> installations = new LinkedHashMap<String, Installation>();
	private final Set<String> blacklist = new LinkedHashSet<String>();
	private int clientSequence;
	private final List<Packet> packets = new ArrayList<Packet>();
	private final List<Map<String, String>> refusedPackets = new ArrayList<Map<String, String>>();
	private final List<Upload> uploads = new ArrayList<Upload>();
	private final Set<Upload> claimedUploads = Collections.newSetFromMap(new java.util.IdentityHashMap<Upload, Boolean>());
	private final Map<String, Upload> receivedFiles = new LinkedHashMap<String, Upload>();
	private final List<Integer> jobDownloads = new ArrayList<Integer>();
	private final List<Map<String, String>> coverageRequests = new ArrayList<Map<String, String>>();
	private int taskKillerDownloads;
	private int updateDownloads;
	private final List<String> refusedCodes = new ArrayList<String>();
	private final List<String> requests = new ArrayList<String>();

	/** A server on a free port, with its UDP echo peer on a free port. */
	public MeasurementServer() {
		this(0, 0);
	}

	/** A server on the given HTTP and UDP ports (0 = a free port). */
	public MeasurementServer(int port, int udpPort) {
		this.requestedPort = port;
		this.requestedUdpPort = udpPort;
		// The configuration it hands out until a test sets other values (the app's own defaults where it has them).
		config.put("activeLicense", "true");
		config.put("passiveLicense", "true");
		config.put("activeLayer3Pcap", "false");
		config.put("activeIpPcap", "false");
		config.put("TTL", "1200");
		config.put("activityRadioUploadThreshold", "10000");
		config.put("activityRadioDownloadThreshold", "20000");
		config.put("activityIpDownloadThreshold", "20000");
		config.put("activityIpUploadThreshold", "10000");
		config.put("automaticUpdate", "false");
		config.put("batteryProfiling", "false");
		config.put("gpsQuotaEnabled", "true");
		config.put("gpsHourQuota", "180");
		config.put("gpsDayQuota", "1200");
		config.put("gpsLowBatteryValue", "15");
		config.put("allowHeatMapRequests", "1");
		config.put("idUserProfile", "1");
		config.put("batteryDrainageEventPeriod", "120");
		config.put("smsSessionDuration", "300");
	}

	// ============================================ Life cycle ============================================

	public synchronized MeasurementServer start() throws IOException {
		if (http != null) {
			return this;
		}
		InetAddress loopback = InetAddress.getLoopbackAddress();
		udp = new UdpEchoPeer(requestedUdpPort);
		http = HttpServer.create(new InetSocketAddress(loopback, requestedPort), 50);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "measurement-server");
				t.setDaemon(true);
				return t;
			}
		});
		http.setExecutor(executor);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				MeasurementServer.this.handle(exchange);
			}
		});
		http.start();
		baseUrl = "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort();
		return this;
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
		if (executor != null) {
			executor.shutdownNow();
			try {
				executor.awaitTermination(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			executor = null;
		}
		if (udp != null) {
			udp.close();
			udp = null;
		}
	}

	// ============================================ Addresses ============================================

	/** http://127.0.0.1:port */
	public synchronized String baseUrl() {
		if (baseUrl == null) {
			throw new IllegalStateException("not started");
		}
		return baseUrl;
	}

	public int port() {
		return Integer.parseInt(baseUrl().substring(baseUrl().lastIndexOf(':') + 1));
	}

	/** The value for the preference server_end_point and NxConfig.ServerEndPoint. */
	public String serverEndPoint() {
		return baseUrl() + ENDPOINT_PATH;
	}

	/** The value for NxConfig.AppKillersJSONUrl. */
	public String taskKillersUrl() {
		return baseUrl() + TASK_KILLERS_PATH;
	}

	/** The value for NxConfig.ConfigCodeLookupUrl (the code and ".json" are appended by the app). */
	public String configCodeLookupUrl() {
		return baseUrl() + CONFIG_CODE_PATH;
	}

	/** The URL of a file it serves (see {@link #serveFile}) or takes (PUT). */
	public String fileUrl(String name) {
		return baseUrl() + "/files/" + name;
	}

	public String jobUrl(int jobId) {
		return baseUrl() + "/jobs/" + jobId;
	}

	public String hostingUrl() {
		return baseUrl() + "/hosting";
	}

	public synchronized String udpHost() {
		return udp.host();
	}

	public synchronized int udpPort() {
		return udp.port();
	}

	public synchronized UdpEchoPeer udpPeer() {
		return udp;
	}

	/** The ping target of ping jobs: this machine. */
	public String pingHost() {
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	// ============================================ What it holds ============================================

	/** Only this company id is served (others get 445); null (the default) serves any. */
	public synchronized void setCompanyId(Integer companyId) {
		this.companyId = companyId;
	}

	/** Sets (or with null removes) a field of the configuration it hands out, e.g. "TTL", "debugLevel", "activeLicense". */
	public synchronized void setConfigValue(String fieldId, String value) {
		if (value == null) {
			config.remove(fieldId);
		} else {
			config.put(fieldId, value);
		}
	}

	public synchronized Map<String, String> configValues() {
		return new LinkedHashMap<String, String>(config);
	}

	/** The dynamic refresh period (TTL header of the installationValidator answer), in seconds. */
	public synchronized void setTtlSeconds(int seconds) {
		this.ttlSeconds = seconds;
	}

	/** License flags handed out at registration: QoE 1 = passive sessions, 2 = feedback; QoS 1 = tests, 2 = one-button. */
	public synchronized void setLicenseStatus(int qoeStatus, int qosStatus) {
		this.qoeStatus = qoeStatus;
		this.qosStatus = qosStatus;
	}

	public synchronized void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	/** Adds an operator to the white list handed out with the configuration. */
	public synchronized void addOperator(int id, String displayName, String mcc, String mnc, String fullName) {
		operators.add(new String[] { String.valueOf(id), displayName, mcc, mnc, fullName });
	}

	/** Hands out a job with license "qos". */
	public void addJob(int jobId, String spec) {
		addJob(jobId, spec, "qos");
	}

	/** Hands out a job (or replaces the one with that id, with a later lastUpdate) with license "qos" or "qoe". */
	public synchronized void addJob(int jobId, String spec, String license) {
		long now = Math.max(System.currentTimeMillis(), lastJobUpdate + 1);
		lastJobUpdate = now;
		jobs.put(jobId, new HeldJob(jobId, spec, license, timestamp(now, "yyyy-MM-dd HH:mm:ss.SSS")));
	}

	public synchronized void removeJob(int jobId) {
		jobs.remove(jobId);
	}

	/** The ids of the jobs it hands out. */
	public synchronized List<Integer> jobIds() {
		return new ArrayList<Integer>(jobs.keySet());
	}

	/** Adds a coverage cell: column name to value (see {@link Coverage#query}). */
	public void addCoverage(Map<String, ?> cell) {
		coverage.add(cell);
	}

	public void clearCoverage() {
		coverage.clear();
	}

	/** Adds an entry to the task-killer list it serves (bounds may be null). */
	public synchronized void addTaskKiller(String packageName, Integer minSdk, Integer maxSdk) {
		if (taskKillers == null) {
			taskKillers = new ArrayList<String>();
		}
		StringBuilder sb = new StringBuilder("{\"packageName\":").append(Xml.jsonString(packageName));
		if (minSdk != null) {
			sb.append(",\"minSdk\":").append(minSdk.intValue());
		}
		if (maxSdk != null) {
			sb.append(",\"maxSdk\":").append(maxSdk.intValue());
		}
		taskKillers.add(sb.append('}').toString());
	}

	/** Serves an empty task-killer list (before any is given, the list is not found: 404). */
	public synchronized void clearTaskKillers() {
		taskKillers = new ArrayList<String>();
	}

	/** Holds an update package: the configuration then names its version and URL (version as a.b.c.d). */
	public synchronized void setUpdate(String version, byte[] apk) {
		this.updateVersion = version;
		this.updatePackage = apk.clone();
		this.updateFileName = "update-" + version.replaceAll("[^A-Za-z0-9._-]", "_") + ".apk";
	}

	/** No update: the configuration names none. */
	public synchronized void clearUpdate() {
		this.updateVersion = null;
		this.updatePackage = null;
		this.updateFileName = null;
	}

	/** Serves a file at {@link #fileUrl}. */
	public synchronized void serveFile(String name, byte[] content) {
		servedFiles.put(name, content.clone());
	}

	/** Answers 413 to zip uploads above this size. */
	public synchronized void setMaxUploadBytes(long bytes) {
		this.maxUploadBytes = bytes;
	}

	/** Keeps at most this many bytes of each upload (all are counted). */
	public synchronized void setKeepLimit(int bytes) {
		this.keepLimit = bytes;
	}

	/** Blacklists an installation: its requests get 447. */
	public synchronized void blacklist(String installId) {
		blacklist.add(installId);
		Installation installation = installations.get(installId);
		if (installation != null) {
			synchronized (installation) {
				installation.blacklisted = true;
			}
		}
	}

	/** The next request answers this status with an error body. */
	public void failNext(int status) {
		failNext(null, status, null);
	}

	/** The next request whose path contains pathPart (null = any) answers status with body (null = an error body). */
	public synchronized void failNext(String pathPart, int status, String body) {
		failures.add(new Failure(pathPart, status, body));
	}

	// ============================================ What it was sent ============================================

	public synchronized List<Installation> installations() {
		return new ArrayList<Installation>(installations.values());
	}

	public synchronized Installation installation(String installId) {
		return installations.get(installId);
	}

	/** Every packet queued, in order. */
	public synchronized List<Packet> packets() {
		return new ArrayList<Packet>(packets);
	}

	/** The packets whose session type or trigger is the given kind, e.g. "Feedback", "Sms", "Manual", "Passive". */
	public synchronized List<Packet> packets(String type) {
		List<Packet> result = new ArrayList<Packet>();
		for (Packet p : packets) {
			if (p.isOfType(type)) {
				result.add(p);
			}
		}
		return result;
	}

	public List<Packet> feedbackPackets() {
		return packets("Feedback");
	}

	public List<Packet> smsPackets() {
		return packets("Sms");
	}

	/** Packet notifications it refused with 442 (not the packet expected), as sent. */
	public synchronized List<Map<String, String>> refusedPackets() {
		return new ArrayList<Map<String, String>>(refusedPackets);
	}

	/** Every zip PUT to the hosting URL, in order. */
	public synchronized List<Upload> uploads() {
		return new ArrayList<Upload>(uploads);
	}

	/** A file PUT to {@link #fileUrl} (the latest with that name), or null. */
	public synchronized Upload receivedFile(String name) {
		return receivedFiles.get(name);
	}

	/** The job ids whose spec was fetched, in order. */
	public synchronized List<Integer> jobDownloads() {
		return new ArrayList<Integer>(jobDownloads);
	}

	/** The headers (lower-case names) of each heat-map request. */
	public synchronized List<Map<String, String>> coverageRequests() {
		return new ArrayList<Map<String, String>>(coverageRequests);
	}

	public synchronized int taskKillerDownloads() {
		return taskKillerDownloads;
	}

	public synchronized int updateDownloads() {
		return updateDownloads;
	}

	/** The configuration codes looked up (all refused). */
	public synchronized List<String> refusedCodes() {
		return new ArrayList<String>(refusedCodes);
	}

	/** "METHOD path" of every request, in order. */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	// ============================================ Serving ============================================

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
			String path = exchange.getRequestURI().getPath();
			if (path == null || path.isEmpty()) {
				path = "/";
			}
			Body body = readBody(exchange);
			Failure failure;
			synchronized (this) {
				requests.add(method + " " + path);
				failure = takeFailure(path);
			}
			if (failure != null) {
				sendError(exchange, failure.status, failure.body != null ? failure.body : errorXml(failure.status, "Server error", path));
				return;
			}
			String[] segments = segments(path);
			int i;
			if ((i = indexOf(segments, "installationValidator")) >= 1 && i + 2 < segments.length && method.equals("POST")) {
				installationValidator(exchange, segments[i - 1], segments[i + 1], segments[i + 2], text(body));
			} else if ((i = indexOf(segments, "queue")) >= 1 && i + 2 < segments.length && method.equals("POST")) {
				queue(exchange, segments[i - 1], segments[i + 1], segments[i + 2], text(body));
			} else if ((i = indexOf(segments, "userProfile")) >= 1 && isGet(method)) {
				userProfile(exchange, segments[i - 1]);
			} else if ((i = indexOf(segments, "heatMaps")) >= 1 && isGet(method)) {
				heatMap(exchange, segments[i - 1]);
			} else if (segments.length == 2 && segments[0].equals("jobs") && isGet(method)) {
				job(exchange, segments[1]);
			} else if (segments.length == 2 && segments[0].equals("updates") && isGet(method)) {
				update(exchange, segments[1]);
			} else if (path.equals(TASK_KILLERS_PATH) && isGet(method)) {
				taskKillers(exchange);
			} else if (segments.length == 2 && segments[0].equals("config") && segments[1].endsWith(".json") && isGet(method)) {
				String code = segments[1].substring(0, segments[1].length() - ".json".length());
				synchronized (this) {
					refusedCodes.add(code);
				}
				sendError(exchange, 404, errorXml(404, "No configuration for this code", code));
			} else if (segments.length == 2 && segments[0].equals("files")) {
				file(exchange, method, path, segments[1], body);
			} else if (method.equals("PUT") && (segments.length == 0 || segments[0].equals("hosting"))) {
				hostingUpload(exchange, path, segments, body);
			} else if (segments.length == 0 && isGet(method)) {
				send(exchange, 200, "text/plain; charset=utf-8", summary().getBytes(StandardCharsets.UTF_8));
			} else {
				sendError(exchange, 404, errorXml(404, "Not found", path));
			}
		} catch (Exception e) {
			try {
				sendError(exchange, 500, errorXml(500, "Internal server exception", String.valueOf(e)));
			} catch (Exception ignored) {
				// the answer was already under way
			}
		} finally {
			exchange.close();
		}
	}

	private void installationValidator(HttpExchange exchange, String company, String userId, String installId, String body)
			throws IOException {
		int requestCompany;
		try {
			requestCompany = Integer.parseInt(company);
		} catch (NumberFormatException e) {
			sendError(exchange, 400, errorXml(400, "Invalid request", company));
			return;
		}
		Map<String, String> fields = Xml.readFields(body);
		if (!checkCompany(exchange, company)) {
			return;
		}
		if (fields.isEmpty()) {
			sendError(exchange, 427, errorXml(427, "Invalid XML", installId));
			return;
		}
		String sentInstallId = fields.get("installationId");
		if (sentInstallId != null && !sentInstallId.equals(installId)) {
			sendError(exchange, 400, errorXml(400, "Invalid request: installationId differs from the path", sentInstallId));
			return;
		}
		Installation installation;
		synchronized (this) {
			installation = installations.get(installId);
			if (installation == null || !installation.userId.equals(userId) || installation.companyId != requestCompany) {
				installation = new Installation(requestCompany, userId, installId, "client-" + (++clientSequence),
						System.currentTimeMillis());
				installation.blacklisted = blacklist.contains(installId);
				installations.put(installId, installation);
			}
		}
		if (installation.isBlacklisted()) {
			sendError(exchange, 447, errorXml(447, "Client blacklisted", installId));
			return;
		}
		installation.validated(fields, exchange.getRequestHeaders().getFirst("Platform"));
		StringBuilder sb = Xml.begin().append("<data><resource>\n");
		long now = System.currentTimeMillis();
		int expected, secured;
		synchronized (installation) {
			expected = installation.expectedPacketId;
			secured = installation.securedPacketId;
		}
		int offset, qoe, qos, ttl;
		String profile;
		synchronized (this) {
			offset = timeZone.getOffset(now);
			qoe = qoeStatus;
			qos = qosStatus;
			ttl = ttlSeconds;
			profile = config.get("idUserProfile") != null ? config.get("idUserProfile") : "0";
		}
		Xml.field(sb, "serverGMTTimestamp", timestamp(now, "yyyy-MM-dd HH:mm:ss"));
		Xml.field(sb, "securedMsgInDB", secured);
		Xml.field(sb, "timeZoneOffset", offset);
		Xml.field(sb, "ESHostingWSUrl", hostingUrl());
		Xml.field(sb, "ESProcessWSUrl", serverEndPoint());
		Xml.field(sb, "expectedMsgInQueue", expected);
		Xml.field(sb, "userProfileUrl", serverEndPoint() + "/" + requestCompany + "/userProfile/" + profile);
		Xml.field(sb, "clientId", installation.clientId);
		Xml.field(sb, "qoeStatus", qoe);
		Xml.field(sb, "qosStatus", qos);
		sb.append("</resource></data>\n");
		exchange.getResponseHeaders().set("TTL", String.valueOf(ttl));
		send(exchange, 200, "text/xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void userProfile(HttpExchange exchange, String company) throws IOException {
		if (!checkCompany(exchange, company) || !checkAuthorization(exchange, false)) {
			return;
		}
		StringBuilder sb = Xml.begin().append("<data><resource>\n");
		synchronized (this) {
			for (Map.Entry<String, String> e : config.entrySet()) {
				Xml.field(sb, e.getKey(), e.getValue());
			}
			if (!config.containsKey("operatorWhiteListEnabled")) {
				Xml.field(sb, "operatorWhiteListEnabled", !operators.isEmpty());
			}
			if (updateVersion != null) {
				if (!config.containsKey("versionNumber")) {
					Xml.field(sb, "versionNumber", updateVersion);
				}
				if (!config.containsKey("versionFileURL")) {
					Xml.field(sb, "versionFileURL", baseUrl() + "/updates/" + updateFileName);
				}
			}
			sb.append("<fields id=\"jobs\">\n");
			for (HeldJob job : jobs.values()) {
				sb.append("<resource id=\"").append(job.id).append("\">\n");
				Xml.field(sb, "lastUpdate", job.lastUpdate);
				Xml.field(sb, "license", job.license);
				Xml.field(sb, "jobDetailsUrl", jobUrl(job.id));
				sb.append("</resource>\n");
			}
			sb.append("</fields>\n");
			sb.append("<fields id=\"operatorWhiteList\">\n");
			for (String[] operator : operators) {
				sb.append("<resource id=\"").append(Xml.escape(operator[0])).append("\">\n");
				Xml.field(sb, "operatorDisplayName", operator[1]);
				Xml.field(sb, "mcc", operator[2]);
				Xml.field(sb, "mnc", operator[3]);
				Xml.field(sb, "operatorFullName", operator[4]);
				sb.append("</resource>\n");
			}
			sb.append("</fields>\n");
		}
		sb.append("</resource></data>\n");
		send(exchange, 200, "text/xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void job(HttpExchange exchange, String id) throws IOException {
		if (!checkAuthorization(exchange, false)) {
			return;
		}
		HeldJob job;
		synchronized (this) {
			try {
				job = jobs.get(Integer.valueOf(id));
			} catch (NumberFormatException e) {
				job = null;
			}
			if (job != null) {
				jobDownloads.add(job.id);
			}
		}
		if (job == null) {
			sendError(exchange, 404, errorXml(404, "No such job", id));
		} else {
			send(exchange, 200, "text/xml; charset=utf-8", job.spec.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void queue(HttpExchange exchange, String company, String userId, String installId, String body) throws IOException {
		if (!checkCompany(exchange, company)) {
			return;
		}
		Installation installation = installation(installId);
		int auth = authorization(exchange);
		if (installation == null || !installation.userId.equals(userId) || auth == AUTH_NONE || auth == AUTH_UNKNOWN
				|| !installId.equals(authorizedInstallId(exchange))) {
			sendError(exchange, 401, errorXml(401, "Unauthorized client", installId));
			return;
		}
		if (installation.isBlacklisted()) {
			sendError(exchange, 447, errorXml(447, "Client blacklisted", installId));
			return;
		}
		Map<String, String> fields = Xml.readFields(body);
		int packetId;
		try {
			packetId = Integer.parseInt(fields.get("packet_id").trim());
		} catch (Exception e) {
			sendError(exchange, 427, errorXml(427, "Invalid XML: no packet_id", installId));
			return;
		}
		int status;
		synchronized (this) {
			synchronized (installation) {
				if (packetId == installation.expectedPacketId) {
					Upload zip = null;
					if (Boolean.parseBoolean(String.valueOf(fields.get("recoverable")).trim())) {
						for (int k = uploads.size() - 1; k >= 0; k--) {
							if (!claimedUploads.contains(uploads.get(k))) {
								zip = uploads.get(k);
								claimedUploads.add(zip);
								break;
							}
						}
					}
					packets.add(new Packet(installId, userId, fields, zip, System.currentTimeMillis()));
					installation.expectedPacketId = packetId + 1;
					installation.securedPacketId = packetId;
					status = 200;
				} else {
					refusedPackets.add(new LinkedHashMap<String, String>(fields));
					status = 442;
				}
			}
		}
		StringBuilder sb = Xml.begin().append("<data><resource>\n");
		Xml.field(sb, "securedMsgInDB", installation.getSecuredPacketId());
		Xml.field(sb, "expectedMsgIdInQueue", installation.getExpectedPacketId());
		sb.append("</resource></data>\n");
		send(exchange, status, "text/xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void hostingUpload(HttpExchange exchange, String path, String[] segments, Body body) throws IOException {
		String md5Header = exchange.getRequestHeaders().getFirst("Content-MD5");
		long limit;
		synchronized (this) {
			limit = maxUploadBytes;
		}
		if (body.size > limit) {
			sendError(exchange, 413, errorXml(413, "Request entity too large", String.valueOf(body.size)));
			return;
		}
		if (md5Header != null && !md5Matches(md5Header, body.md5)) {
			sendError(exchange, 400, errorXml(400, "Content-MD5 does not match the content", md5Header));
			return;
		}
		synchronized (this) {
			String name = segments.length > 1 ? segments[segments.length - 1] : "upload-" + (uploads.size() + 1) + ".zip";
			uploads.add(new Upload(path, name, exchange.getRequestHeaders().getFirst("Content-type"), md5Header,
					exchange.getRequestHeaders().getFirst("Platform"), System.currentTimeMillis(), body.size, body.kept));
		}
		send(exchange, 200, "text/plain; charset=utf-8", new byte[0]);
	}

	private void heatMap(HttpExchange exchange, String company) throws IOException {
		if (!checkCompany(exchange, company) || !checkAuthorization(exchange, false)) {
			return;
		}
		Map<String, String> headers = new LinkedHashMap<String, String>();
		for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
			if (!e.getValue().isEmpty()) {
				headers.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().get(0));
			}
		}
		synchronized (this) {
			coverageRequests.add(headers);
		}
		Coverage.Table table = coverage.query(headers);
		if ("true".equalsIgnoreCase(headers.get("bindata"))) {
			send(exchange, 200, "application/octet-stream", table.toBinData());
		} else {
			send(exchange, 200, "text/xml; charset=utf-8", table.toXml());
		}
	}

	private void update(HttpExchange exchange, String name) throws IOException {
		byte[] content = null;
		synchronized (this) {
			if (updatePackage != null && name.equals(updateFileName)) {
				content = updatePackage;
				if (!"HEAD".equals(exchange.getRequestMethod())) {
					updateDownloads++;
				}
			}
		}
		if (content == null) {
			sendError(exchange, 404, errorXml(404, "No update package", name));
		} else {
			send(exchange, 200, "application/vnd.android.package-archive", content);
		}
	}

	private void taskKillers(HttpExchange exchange) throws IOException {
		String json = null;
		synchronized (this) {
			if (taskKillers != null) {
				json = "{\"appKillers\":[" + String.join(",", taskKillers) + "]}";
				taskKillerDownloads++;
			}
		}
		if (json == null) {
			sendError(exchange, 404, errorXml(404, "No task-killer list", TASK_KILLERS_PATH));
		} else {
			send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void file(HttpExchange exchange, String method, String path, String name, Body body) throws IOException {
		if (method.equals("PUT") || method.equals("POST")) {
			synchronized (this) {
				receivedFiles.put(name, new Upload(path, name, exchange.getRequestHeaders().getFirst("Content-type"),
						exchange.getRequestHeaders().getFirst("Content-MD5"), exchange.getRequestHeaders().getFirst("Platform"),
						System.currentTimeMillis(), body.size, body.kept));
			}
			send(exchange, 200, "text/plain; charset=utf-8", new byte[0]);
			return;
		}
		byte[] content;
		synchronized (this) {
			content = servedFiles.get(name);
		}
		if (content == null || !isGet(method)) {
			sendError(exchange, 404, errorXml(404, "No such file", name));
		} else {
			send(exchange, 200, "application/octet-stream", content);
		}
	}

	// ============================================ Helpers ============================================

	private boolean checkCompany(HttpExchange exchange, String company) throws IOException {
		Integer only;
		synchronized (this) {
			only = companyId;
		}
		if (only != null && !company.equals(String.valueOf(only))) {
			sendError(exchange, 445, errorXml(445, "Company Id not found", company));
			return false;
		}
		return true;
	}

	/** Sends 401/447 and answers false when the request names an unknown or blacklisted installation. */
	private boolean checkAuthorization(HttpExchange exchange, boolean required) throws IOException {
		int auth = authorization(exchange);
		if (auth == AUTH_UNKNOWN || (required && auth == AUTH_NONE)) {
			sendError(exchange, 401, errorXml(401, "Unauthorized client", String.valueOf(authorizedInstallId(exchange))));
			return false;
		}
		if (auth == AUTH_BLACKLISTED) {
			sendError(exchange, 447, errorXml(447, "Client blacklisted", authorizedInstallId(exchange)));
			return false;
		}
		return true;
	}

	/** The installId:userId pair of the Authorization header (base64, optionally after a scheme word), or null. */
	private static String[] authorizedPair(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null) {
			return null;
		}
		String token = header.trim();
		int space = token.lastIndexOf(' ');
		if (space >= 0) {
			token = token.substring(space + 1);
		}
		try {
			String decoded = new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8);
			int colon = decoded.indexOf(':');
			if (colon < 0) {
				return new String[] { decoded, "" };
			}
			return new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
		} catch (IllegalArgumentException e) {
			return new String[] { "", "" };
		}
	}

	private static String authorizedInstallId(HttpExchange exchange) {
		String[] pair = authorizedPair(exchange);
		return pair == null ? null : pair[0];
	}

	private int authorization(HttpExchange exchange) {
		String[] pair = authorizedPair(exchange);
		if (pair == null) {
			return AUTH_NONE;
		}
		Installation installation = installation(pair[0]);
		if (installation == null || !installation.userId.equals(pair[1])) {
			return AUTH_UNKNOWN;
		}
		return installation.isBlacklisted() ? AUTH_BLACKLISTED : AUTH_OK;
	}

	private Failure takeFailure(String path) {
		for (java.util.Iterator<Failure> it = failures.iterator(); it.hasNext();) {
			Failure f = it.next();
			if (f.pathPart == null || path.contains(f.pathPart)) {
				it.remove();
				return f;
			}
		}
		return null;
	}

	private Body readBody(HttpExchange exchange) throws IOException {
		int keep;
		synchronized (this) {
			keep = keepLimit;
		}
		Body body = new Body();
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		ByteArrayOutputStream kept = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			md5.update(buffer, 0, n);
			int room = (int) Math.max(0, Math.min(n, (long) keep - kept.size()));
			kept.write(buffer, 0, room);
			body.size += n;
		}
		body.kept = kept.toByteArray();
		body.md5 = md5.digest();
		return body;
	}

	private static boolean md5Matches(String header, byte[] digest) {
		String h = header.trim();
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(String.format("%02x", b & 0xFF));
		}
		return h.equalsIgnoreCase(hex.toString()) || h.equals(Base64.getEncoder().encodeToString(digest));
	}

	private static String text(Body body) {
		return new String(body.kept, StandardCharsets.UTF_8);
	}

	private static boolean isGet(String method) {
		return method.equals("GET") || method.equals("HEAD");
	}

	private static String[] segments(String path) {
		List<String> result = new ArrayList<String>();
		for (String s : path.split("/")) {
			if (!s.isEmpty()) {
				result.add(s);
			}
		}
		return result.toArray(new String[0]);
	}

	private static int indexOf(String[] segments, String name) {
		for (int i = 0; i < segments.length; i++) {
			if (segments[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private static String timestamp(long millis, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(millis));
	}

	private static String errorXml(int status, String message, String detail) {
		StringBuilder sb = Xml.begin().append("<error>\n");
		Xml.field(sb, "status", status);
		Xml.field(sb, "message", message);
		Xml.field(sb, "detail", detail);
		return sb.append("</error>\n").toString();
	}

	private static void sendError(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
		if (head) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
		}
		exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.flush();
		}
	}

	private synchronized String summary() {
		return "Measurement server stand-in\n"
				+ "installations: " + installations.size() + "\n"
				+ "packets: " + packets.size() + "\n"
				+ "uploads: " + uploads.size() + "\n"
				+ "jobs: " + jobs.keySet() + "\n"
				+ "coverage cells: " + coverage.size() + "\n"
				+ "task killers: " + (taskKillers == null ? "none" : String.valueOf(taskKillers.size())) + "\n"
				+ "update: " + (updateVersion == null ? "none" : updateVersion) + "\n";
	}

	// ============================================ Start beside the app ============================================

	/**
	 * Usage: MeasurementServer [--port N] [--udp-port N] [--company N] [--file NAME=PATH]... [--job ID=SPEC.xml]...
	 * [--killer PACKAGE]... [--update VERSION=PATH.apk]
	 * <p>
	 * Prints its base URL on the first line, then the settings that point the app at it, and serves until killed.
	 */
	public static void main(String[] args) throws Exception {
		int port = 0;
		int udpPort = 0;
		Integer company = null;
		List<String[]> files = new ArrayList<String[]>();
		List<String[]> jobSpecs = new ArrayList<String[]>();
		List<String> killers = new ArrayList<String>();
		String[] update = null;
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			String value = i + 1 < args.length ? args[i + 1] : null;
			if (value == null) {
				usage("missing value for " + arg);
			}
			i++;
			switch (arg) {
			case "--port":
				port = Integer.parseInt(value);
				break;
			case "--udp-port":
				udpPort = Integer.parseInt(value);
				break;
			case "--company":
				company = Integer.valueOf(value);
				break;
			case "--file":
				files.add(pair(value));
				break;
			case "--job":
				jobSpecs.add(pair(value));
				break;
			case "--killer":
				killers.add(value);
				break;
			case "--update":
				update = pair(value);
				break;
			default:
				usage("unknown option " + arg);
			}
		}
		final MeasurementServer server = new MeasurementServer(port, udpPort);
		server.setCompanyId(company);
		for (String[] f : files) {
			server.serveFile(f[0], Files.readAllBytes(new File(f[1]).toPath()));
		}
		for (String[] j : jobSpecs) {
			server.addJob(Integer.parseInt(j[0]), new String(Files.readAllBytes(new File(j[1]).toPath()), StandardCharsets.UTF_8));
		}
		if (!killers.isEmpty()) {
			server.clearTaskKillers();
			for (String k : killers) {
				server.addTaskKiller(k, null, null);
			}
		}
		if (update != null) {
			server.setUpdate(update[0], Files.readAllBytes(new File(update[1]).toPath()));
		}
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				server.stop();
			}
		}));
		System.out.println(server.baseUrl());
		System.out.println("server_end_point / NxConfig.ServerEndPoint = " + server.serverEndPoint());
		System.out.println("NxConfig.AppKillersJSONUrl = " + server.taskKillersUrl());
		System.out.println("NxConfig.ConfigCodeLookupUrl = " + server.configCodeLookupUrl());
		System.out.println("UDP echo peer = " + server.udpHost() + ":" + server.udpPort());
		System.out.flush();
		Thread.currentThread().join();
	}

	private static String[] pair(String value) {
		int eq = value.indexOf('=');
		if (eq <= 0) {
			usage("expected NAME=VALUE: " + value);
		}
		return new String[] { value.substring(0, eq), value.substring(eq + 1) };
	}

	private static void usage(String problem) {
		System.err.println(problem);
		System.err.println("usage: MeasurementServer [--port N] [--udp-port N] [--company N] [--file NAME=PATH]..."
				+ " [--job ID=SPEC.xml]... [--killer PACKAGE]... [--update VERSION=PATH.apk]");
		System.exit(2);
	}
}
