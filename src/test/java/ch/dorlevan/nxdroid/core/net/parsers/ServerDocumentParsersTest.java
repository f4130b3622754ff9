package ch.dorlevan.nxdroid.core.net.parsers;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.model.CellInfo;
import ch.dorlevan.nxdroid.core.model.ConfigSettings;
import ch.dorlevan.nxdroid.core.model.License2;
import ch.dorlevan.nxdroid.core.net.JobInfo;
import ch.dorlevan.nxdroid.core.net.QueueStatus;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.nxdroid.core.persistence.entities.Job;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * The engine's parsers of the server's replies (the ones its server communication holds) read
 * documents in the server's layout into the objects the engine goes on with, and reject a
 * document that is not well formed the way each one says.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDocumentParsersTest {

	@Rule
	public final EngineRun engine = new EngineRun();
	private NxCore core;

	@Before
	public void startEngine() throws Exception {
		engine.start();
		core = engine.core;
	}

	private static String field(String id, Object value) {
		return "<field id=\"" + id + "\"><value>" + value + "</value></field>\n";
	}

	private static String document(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data><resource id=\"1\">\n" + body + "</resource></data>\n";
	}

	@Test
	public void registrationReplyAndConfigurationAreReadIntoTheEngineObjects() throws Exception {
		ResponseParser parser = core.services.networkServices.holder.responseParser;

		CellInfo info = parser.parseServerInfo(document(field("serverGMTTimestamp", "2024-05-01 10:00:00")
				+ field("securedMsgInDB", 7) + field("timeZoneOffset", -240)
				+ field("ESHostingWSUrl", "http://127.0.0.1/hosting") + field("ESProcessWSUrl", "http://127.0.0.1/process")
				+ field("expectedMsgInQueue", 8) + field("userProfileUrl", "http://127.0.0.1/esb/228/userProfile/3")
				+ field("clientId", "c-42") + field("qoeStatus", 3) + field("qosStatus", 1)));
		assertEquals("2024-05-01 10:00:00", info.serverGmtTimestamp);
		assertEquals(Integer.valueOf(7), info.securedPacketId);
		assertEquals(Integer.valueOf(8), info.expectedPacketId);
		assertEquals(Integer.valueOf(-240), info.serverTimezoneOffset);
		assertEquals("http://127.0.0.1/hosting", info.esHostingWsUrl);
		assertEquals("http://127.0.0.1/process", info.esProcessWsUrl);
		assertEquals("http://127.0.0.1/esb/228/userProfile/3", info.userProfileUrl);
		assertEquals("c-42", info.clientId);
		assertEquals(Integer.valueOf(3), info.licenseData);
		assertEquals(Integer.valueOf(1), info.licenseName);

		ConfigSettings config = parser.parseClientConfig(document(field("activeLicense", true)
				+ field("passiveLicense", false) + field("TTL", 1200) + field("activityRadioUploadThreshold", 11)
				+ field("activityRadioDownloadThreshold", 22) + field("activityIpUploadThreshold", 33)
				+ field("activityIpDownloadThreshold", 44) + field("allowHeatMapRequests", "wifi")
				+ field("idUserProfile", 3) + field("gpsQuotaEnabled", "") + field("gpsHourQuota", 60)
				+ field("smsSessionDuration", 900) + field("versionNumber", "6.6.0")
				+ "<fields id=\"jobs\">\n<resource id=\"11\">\n" + field("lastUpdate", "2024-04-30 08:00:00")
				+ field("license", "qos") + field("jobDetailsUrl", "http://127.0.0.1/jobs/11") + "</resource>\n"
				+ "<resource id=\"12\">\n" + field("license", "qoe") + "</resource>\n</fields>\n"
				+ "<fields id=\"operatorWhiteList\">\n<resource id=\"5\">\n" + field("operatorDisplayName", "Viva")
				+ field("operatorFullName", "Nuevatel PCS de Bolivia") + "</resource>\n</fields>\n"
				+ field("debugLevel", 1)));
		assertEquals(Boolean.TRUE, config.activeLicense);
		assertEquals(Boolean.FALSE, config.passiveLicense);
		assertEquals(Integer.valueOf(1200), config.staticRefreshPeriod);
		assertEquals(Integer.valueOf(11), config.radioUploadThreshold);
		assertEquals(Integer.valueOf(22), config.radioDownloadThreshold);
		assertEquals(Integer.valueOf(33), config.ipUploadThreshold);
		assertEquals(Integer.valueOf(44), config.ipDownloadThreshold);
		assertEquals(Config.HeatMapSetting.WIFI_ONLY, config.allowHeatMapRequests);
		assertEquals(Integer.valueOf(3), config.userProfile);
		// an empty flag leaves the engine's own setting
		assertNull(config.gpsQuotaEnabled);
		assertEquals(Integer.valueOf(60), config.gpsHourQuota);
		assertEquals(Integer.valueOf(900), config.smsSessionDuration);
		assertEquals("6.6.0", config.version);
		// fields after the lists are still read
		assertEquals(Integer.valueOf(1), config.debugLevel);

		assertEquals(2, config.jobs.size());
		JobInfo job = config.jobs.get(0);
		assertEquals(11, job.id);
		assertEquals("2024-04-30 08:00:00", job.lastUpdate);
		assertEquals(License2.QoS, job.license);
		assertEquals("http://127.0.0.1/jobs/11", job.jobDetailsUrl);
		assertEquals(12, config.jobs.get(1).id);
		assertEquals(License2.QoE, config.jobs.get(1).license);
		assertEquals(1, config.operators.size());
		assertEquals(Integer.valueOf(5), config.operators.get(0).id);
		assertEquals("Viva", config.operators.get(0).displayName);
		assertEquals("Nuevatel PCS de Bolivia", config.operators.get(0).fullName);

		// a reply that is not well formed gives no object
		String broken = document(field("TTL", 1200)).replace("</resource>", "");
		assertNull(parser.parseServerInfo(broken));
		assertNull(parser.parseClientConfig(broken));
	}

	@Test
	public void queueStatusIsReadAndABrokenOneGivesNone() throws Exception {
		QueueStatusParser parser = core.services.networkServices.holder.queueStatusParser;

		QueueStatus status = parser.parseQueueStatus(document(field("securedMsgInDB", 12) + field("expectedMsgIdInQueue", 13)));
		assertEquals(Integer.valueOf(12), status.securedMsgCount);
		assertEquals(Integer.valueOf(13), status.expectedMsgIdInQueue);

		// a missing field reads as none
		assertNull(parser.parseQueueStatus(document(field("securedMsgInDB", 12))).expectedMsgIdInQueue);
		assertNull(parser.parseQueueStatus("<data><resource>" + field("securedMsgInDB", 12)));
	}

	@Test
	public void queueStatusDoesNotReadAnExternalEntity() throws Exception {
		QueueStatusParser parser = core.services.networkServices.holder.queueStatusParser;
		File local = File.createTempFile("local", ".txt");
		Files.write(local.toPath(), "99".getBytes("UTF-8"));

		QueueStatus status = parser.parseQueueStatus(document(field("securedMsgInDB", "&local;") + field("expectedMsgIdInQueue", 13))
				.replace("<data>", "<!DOCTYPE data [<!ENTITY local SYSTEM \"" + local.toURI() + "\">]>\n<data>"));
		// the local file is not read into the reply, and the rest of the reply still is
		assertNull(status.securedMsgCount);
		assertEquals(Integer.valueOf(13), status.expectedMsgIdInQueue);
	}

	private static String spec(int jobId, String name, boolean passiveSession, String task) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data><resource id=\"" + jobId + "\">\n"
				+ field("name", name) + field("testTimeout", 120) + field("testCycles", 1) + field("timeBetweenCycles", 0)
				+ field("startPassiveSession", passiveSession) + field("triggerConditions", "0 0 * * * ?")
				+ "<fields id=\"activeTasks\">\n<resource id=\"1\">\n" + field("order", 1) + field("repetitions", 1)
				+ field("timeBetweenRepetitions", 0) + field("timeout", 60) + task + "</resource>\n</fields>\n"
				+ "</resource></data>\n";
	}

	@Test
	public void jobSpecsBecomeStoredJobsAndABrokenSpecIsRefused() throws Exception {
		JobFactory factory = core.services.networkServices.holder.jobFactory;
		Client client = core.persistence.clientRegistry.getCurrentClient();

		JobInfo callInfo = new JobInfo();
		callInfo.id = 21;
		callInfo.lastUpdate = "2024-04-30 08:00:00";
		callInfo.license = License2.QoS;
		String callSpec = spec(21, "Call test", true, "<field id=\"callTask\"><resource id=\"1\">\n"
				+ field("direction", "moc") + field("calledNumber", "+59170000000") + field("duration", 10)
				+ "</resource></field>\n");
		factory.buildJob(client, callInfo, callSpec);

		JobInfo pingInfo = new JobInfo();
		pingInfo.id = 22;
		pingInfo.lastUpdate = "2024-04-30 09:00:00";
		pingInfo.license = License2.QoE;
		factory.buildJob(client, pingInfo, spec(22, "Ping test", false, "<field id=\"pingTask\"><resource id=\"1\">\n"
				+ field("hostName", "127.0.0.1") + field("packetSize", 32) + "</resource></field>\n"));

		Job call = core.persistence.jobStore.findJob(client.getInstallId(), 21);
		assertEquals("Call test", call.getName());
		assertEquals("0 0 * * * ?", call.getTrigger());
		assertEquals("2024-04-30 08:00:00", call.getTimestamp());
		assertEquals(License2.QoS, call.getLicense());
		assertEquals(Boolean.TRUE, call.getPermissionToUpload());
		assertEquals(Boolean.TRUE, call.getOnlyCallTask());
		assertEquals(callSpec, call.getXmlDocument());
		Job ping = core.persistence.jobStore.findJob(client.getInstallId(), 22);
		assertEquals(License2.QoE, ping.getLicense());
		assertEquals(Boolean.FALSE, ping.getPermissionToUpload());
		assertEquals(Boolean.FALSE, ping.getOnlyCallTask());

		JobInfo brokenInfo = new JobInfo();
		brokenInfo.id = 23;
		brokenInfo.license = License2.QoS;
		try {
			String broken = spec(23, "Broken", false, "");
			factory.buildJob(client, brokenInfo, broken.substring(0, broken.indexOf("<fields") + 10));
			fail("a spec that is not well formed is refused");
		} catch (RuntimeException expected) {
		}
		assertNull(core.persistence.jobStore.findJob(client.getInstallId(), 23));
	}
}
