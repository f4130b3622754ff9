/*
 * Turns the current measurement snapshot in core.bufferStore.stableBucket, together with device
 * and session data, into log entities, and hands each one to a Repository through createEntity,
 * cache and usually discard. Many record methods read the instance field session, so it must be
 * set before they run. Several methods keep the last value they wrote (lastConnectivityState,
 * lastServiceState, lastRadioTechnology, lastLocation, lastOperator) so that later calls store
 * only changes. Located events are counted per day, network and grid cell in in-memory maps until
 * flushLocationSummaries merges them into LogLocationSummary rows and clears them, while
 * recordLocationSummary adds per-interval signal and traffic figures to the same kind of rows.
 * findFlushStart reads back the latest stored times to decide where the next flush begins.
 */
package ch.dorlevan.nxdroid.core.export;

import android.location.Location;
import android.os.SystemClock;

import ch.dorlevan.nxdroid.core.AppFlavor;
import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.NxEdition;
import ch.dorlevan.nxdroid.core.b.NetworkStats2;
import ch.dorlevan.nxdroid.core.cells.identity.CellIdentity;
import ch.dorlevan.nxdroid.core.event.CallEvent;
import ch.dorlevan.nxdroid.core.event.CallEventData;
import ch.dorlevan.nxdroid.core.event.CallEventType;
import ch.dorlevan.nxdroid.core.event.DataSessionEventData;
import ch.dorlevan.nxdroid.core.event.EventBase;
import ch.dorlevan.nxdroid.core.event.EventReport2;
import ch.dorlevan.nxdroid.core.event.LocationEventData;
import ch.dorlevan.nxdroid.core.event.NetworkEvent;
import ch.dorlevan.nxdroid.core.event.NetworkEventData;
import ch.dorlevan.nxdroid.core.event.OperatorEventData;
import ch.dorlevan.nxdroid.core.event.PdpEvent;
import ch.dorlevan.nxdroid.core.event.PdpEventType;
import ch.dorlevan.nxdroid.core.event.ServiceEvent;
import ch.dorlevan.nxdroid.core.event.ServiceState2;
import ch.dorlevan.nxdroid.core.event.SimpleEventData;
import ch.dorlevan.nxdroid.core.model.CallDirection;
import ch.dorlevan.nxdroid.core.model.DataTechnology;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.LocationTypes;
import ch.dorlevan.nxdroid.core.model.NetworkType;
import ch.dorlevan.nxdroid.core.persistence.LogDatabase2;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogCall;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogDevice;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogEvents;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogIp;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogL3Info;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogLocatedEvents;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogLocation;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogLocationSummary;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogMobile;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogNxRay;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogOperator;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogOs;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogRadio;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogRadioExtended;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogRwinZero;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogSession;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogSystem;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogTcpReport;
import ch.dorlevan.nxdroid.core.pcap.PcapStatistics;
import ch.dorlevan.nxdroid.core.service.tasks.calls.CallRecord;
import ch.dorlevan.nxdroid.core.service.tasks.calls.CallStateMachine;
import ch.dorlevan.persistence.Criterion;
import ch.dorlevan.persistence.Query;
import ch.dorlevan.persistence.Repository;
import ch.dorlevan.util.Dates;
import ch.dorlevan.util.GeoPoint;
import ch.dorlevan.util.Strings;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses can call the protected final record methods but cannot override them; all tracking
 * state lives in instance fields, so each recorder keeps its own history of what it last wrote.
 */
public class SessionRecorder {
	/**
	 * Taken from NxCore.getInstance() when the recorder is created; every snapshot value read
	 * below comes through its bufferStore, eventServices or persistence members.
	 */
	protected NxCore core = NxCore.getInstance();

	public SessionRecorder() {
	}

	/**
	 * Writes one system row for the given interval. secsElapsed and secsDelta are narrowed to int.
	 */
	protected final void recordSystem(Repository<LogSystem> systems, long secsElapsed, long secsDelta) {
		LogSystem system = systems.createEntity();
		system.setSecsElapsed((int) secsElapsed);
		system.setSecsDelta((int) secsDelta);
		system.setSessionId(session.getSessionId());

		// CPU load, RAM use and foreground process come from the stable bucket, but the plug state
		// (1 when plugged, else 0) and battery level are read live from the battery monitor, so
		// the two groups can describe slightly different moments.
		system.setCpuLoad(core.bufferStore.stableBucket.cpuLoad);
		system.setRamUsage(core.bufferStore.stableBucket.ramUsage);
		system.setForegroundProcess(core.bufferStore.stableBucket.foregroundProcess);
		system.setAcPower(core.eventServices.batteryMonitor.isPlugged() ? 1 : 0);
		system.setBatteryLevel(core.eventServices.batteryMonitor.getBatteryLevel());

		systems.cache(system);
		systems.discard(system);
	}

	/**
	 * When secsDelta is positive, writes two rows with zero totals: one at secsElapsed -
	 * lastSessionSecs spanning secsDelta, and one at secsElapsed whose delta field holds
	 * lastSessionSecs. Otherwise writes a single row at secsElapsed with the bucket's totals and
	 * peaks. Example: secsElapsed 100, lastSessionSecs 10, secsDelta 5 gives rows at 90 with delta
	 * 5 and at 100 with delta 10.
	 */
	protected final void recordIp(Repository<LogIp> ips, long secsElapsed, long lastSessionSecs, long secsDelta) {
		if (secsDelta > 0) {
			LogIp ip = ips.createEntity();
			ip.setSecsElapsed((int) (secsElapsed - lastSessionSecs));
			ip.setSecsDelta((int) (secsDelta));
			ip.setSessionId(session.getSessionId());
			ip.setTotalTrafficUp(0);
			ip.setTotalTrafficDown(0);
			// Only a one-second gap sets the first row's peak fields to zero; longer gaps leave
			// them as createEntity returns them.
			if (secsDelta == 1) {
				ip.setMaxTrafficUp(0);
				ip.setMaxTrafficDown(0);
			}
			ips.cache(ip);
			ips.discard(ip);

			LogIp ip2 = ips.createEntity();
			ip2.setSecsElapsed((int) (secsElapsed));
			ip2.setSecsDelta((int) (lastSessionSecs));
			ip2.setSessionId(session.getSessionId());
			ip2.setTotalTrafficUp(0);
			ip2.setTotalTrafficDown(0);
			ip2.setMaxTrafficUp(0);
			ip2.setMaxTrafficDown(0);
			ips.cache(ip2);
			ips.discard(ip2);
		} else {
			LogIp ip = ips.createEntity();
			ip.setSecsElapsed((int) (secsElapsed));
			ip.setSecsDelta((int) (lastSessionSecs));
			ip.setSessionId(session.getSessionId());
			// The bucket counters are longs, and these int casts truncate anything above
			// Integer.MAX_VALUE.
			ip.setTotalTrafficUp((int) core.bufferStore.stableBucket.txTotal);
			ip.setTotalTrafficDown((int) core.bufferStore.stableBucket.rxTotal);
			ip.setMaxTrafficUp((int) core.bufferStore.stableBucket.txPeak);
			ip.setMaxTrafficDown((int) core.bufferStore.stableBucket.rxPeak);
			ips.cache(ip);
			ips.discard(ip);
		}
	}

	/**
	 * The IMSI column receives the client's user id. The IMEI is filled in only when
	 * NxConfig.UserIdMethod is 0, and is otherwise left unset.
	 */
	protected final void recordMobile(Repository<LogMobile> mobiles, Client client, Session session) {
		LogMobile mobile = mobiles.createEntity();
		mobile.setSessionId(session.getSessionId());

		mobile.setImsi(client.getUserId());

		if (NxConfig.UserIdMethod == 0){
			mobile.setImei(core.bufferStore.deviceInfo.imei);
		}

		mobiles.cache(mobile);
		mobiles.discard(mobile);
	}

	/**
	 * Copies the device description from bufferStore.deviceInfo into one row for the given
	 * session, without reading the session field.
	 */
	protected final void recordDevice(Repository<LogDevice> devices, Session session) {
		LogDevice device = devices.createEntity();
		device.setSessionId(session.getSessionId());

		device.setManufacturer(core.bufferStore.deviceInfo.manufacturer);
		device.setModel(core.bufferStore.deviceInfo.model);
		device.setHardwareVersion(core.bufferStore.deviceInfo.hardwareVersion);
		device.setFirmwareVersion(core.bufferStore.deviceInfo.firmwareVersion);
		device.setDriverVersion(core.bufferStore.deviceInfo.driverVersion);
		device.setRooted(core.bufferStore.deviceInfo.rooted);
		device.setTotalRam(core.bufferStore.deviceInfo.totalRam);

		devices.cache(device);
		devices.discard(device);
	}

	/**
	 * Walks the call samples in the stable bucket. For the listed failure and drop states it
	 * writes a located event, and for nearly every sample it writes a plain event. It returns
	 * without writing when session or the sample list is null. Each element is cast to CallEvent,
	 * so the list must hold only call events.
	 */
	protected final void recordCallFailures(Repository<LogEvents> events,
											Repository<LogLocatedEvents> locations, int sessionPart) {
		if (session == null)
			return;

		List<CallEventData> eventList = core.bufferStore.stableBucket.timedSamples;
		if (eventList == null)
			return;

		for (CallEventData eventData : eventList) {
			EventBase eventBase = eventData.getEvent();
			CallEvent callEvent = (CallEvent) eventBase;

			// Samples flagged unexpected never become located events, even when their state is one
			// of the failures below.
			if (!callEvent.unexpected) {
				if (callEvent.state == CallEventType.DisconnectDrop
						|| callEvent.state == CallEventType.FailedCall
						|| callEvent.state == CallEventType.CancelAfterNoAlerting
						|| callEvent.state == CallEventType.DisconnectOutOfService
						|| callEvent.state == CallEventType.DisconnectCongestion
						|| callEvent.state == CallEventType.FailedCallOutOfService
						|| callEvent.state == CallEventType.FailedCallCongestion
						|| callEvent.state == CallEventType.DisconnectDestOutOfOrder
						|| callEvent.state == CallEventType.FailedCallDestOutOfOrder) {
					LogLocatedEvents eventEntity = locations.createEntity();
					// The id combines the session id, sessionPart and the event's networkOffset
					// with the report itself.
					eventEntity.setId(locations, session.getSessionId(), sessionPart, callEvent.networkOffset, eventData);
					eventEntity.fillLocation(eventData);
					eventEntity.setUserId(eventData.userId);
					eventEntity.setMnc(eventData.mnc);
					eventEntity.setMcc(eventData.mcc);
					eventEntity.setCellId(eventData.cellId);
					eventEntity.setLac(eventData.lac);
					eventEntity.setName(callEvent.toString());
					eventEntity.fillParameters(eventData);

					try {
						// A failed cache of the located row is logged and the loop goes on, so one
						// bad sample does not stop the others from being stored.
						locations.cache(eventEntity);
					} catch (Exception ignore) {
						core.appContext.logger.log(ignore);
					}
					// fullTest false adds the row only to the located counters, not to the
					// user-event counters.
					countLocatedEvent(eventEntity, false);
					locations.discard(eventEntity);
				}
			}

			// Skips only samples that are both DisconnectIdle and unexpected; every other
			// combination gets a plain event row, including the failures already stored as located
			// events.
			if (callEvent.state != CallEventType.DisconnectIdle || !callEvent.unexpected) {
				LogEvents eventEntity = events.createEntity();
				eventEntity.setId(events, session.getSessionId(), sessionPart, callEvent.networkOffset, eventData);
				eventEntity.setName(callEvent.toString());
				eventEntity.fillParameters(eventData);

				try {
					// Unlike the located row above, a failure here is swallowed without logging.
					events.cache(eventEntity);
				} catch (Exception ignore) {
				}
				events.discard(eventEntity);
			}
		}
	}

	/**
	 * Writes one LogRwinZero row per capture file listed in the bucket's PcapStatistics. It then
	 * folds the counters into the single LogTcpReport row of the session, creating that row on
	 * first use. Nothing is written when the statistics, their session list or their counters are
	 * missing. The report accumulates across calls: the add methods add to the stored totals, and
	 * the min and max fields are replaced only when the new value extends the range.
	 */
	protected final void recordTcpReport(Repository<LogRwinZero> zeros, Repository<LogTcpReport> reports, long secsElapsed) {
		PcapStatistics stats = core.bufferStore.stableBucket.extra;
		if (stats == null || stats.sessions == null || stats.counters == null)
			return;

		int sessionId = session.getSessionId();

		int i = 0;
		for (PcapStatistics.FileRecord sessionFile : stats.sessions.files) {
			LogRwinZero rwinZero = zeros.createEntity();
			// Keys are secsElapsed times one million plus the file's position in the list. For
			// example, secsElapsed 42 and the third file (i = 2) give 42000002, so keys stay
			// distinct while fewer than a million files are listed in one second.
			rwinZero.setKey(1000000 * secsElapsed + i++);
			rwinZero.setSecsElapsed((int) secsElapsed);
			rwinZero.setSessionId(sessionId);
			rwinZero.setMessageTimestamp(sessionFile.size);
			rwinZero.setInfoKey(sessionFile.name);

			zeros.cache(rwinZero);
		}

		// Looked up by session id, so repeated calls within one session update the same report
		// row.
		LogTcpReport tcpReport = reports.findById(sessionId);
		if (tcpReport == null) {
			tcpReport = reports.createEntity();
			tcpReport.setSessionId(sessionId);
		}

		// Totals are added rather than set, so passing the same statistics twice counts them
		// twice.
		tcpReport.addTotalPackets(stats.sessions.totalPackets);

		if (stats.counters != null) {
			PcapStatistics.Counters counters = stats.counters;
			tcpReport.addTotalConnections(counters.packetCount);
			tcpReport.addPlAccUpValue(counters.ipCount);
			tcpReport.addPlAccUpTotalPackets(counters.ipByteCount);
			tcpReport.addPlAccDownValue(counters.otherCount);
			tcpReport.addPlAccDownTotalPackets(counters.otherByteCount);

			// A min field is replaced when none is stored yet, even by a null, or when a non-null
			// new value is smaller; the other min fields below follow the same rule.
			if (tcpReport.getRwUpMin() == null || (counters.lastTimestamp != null && counters.lastTimestamp < tcpReport.getRwUpMin()))
				tcpReport.setRwUpMin(counters.lastTimestamp);
			// A max field is replaced when none is stored yet or the new value is larger; the
			// other max fields below follow the same rule.
			if (tcpReport.getRwUpMax() == null || counters.maxTimestamp > tcpReport.getRwUpMax())
				tcpReport.setRwUpMax(counters.maxTimestamp);

			tcpReport.addRwAccUpValues(counters.tcpCount);
			tcpReport.addRwAccUpTotalPackets(counters.tcpByteCount);

			if (tcpReport.getRwDownMin() == null || (counters.minSize != null && counters.minSize < tcpReport.getRwDownMin()))
				tcpReport.setRwDownMin(counters.minSize);
			if (tcpReport.getRwDownMax() == null || counters.maxSize > tcpReport.getRwDownMax())
				tcpReport.setRwDownMax(counters.maxSize);

			tcpReport.addRwAccDownValues(counters.udpCount);
			tcpReport.addRwAccDownTotalPackets(counters.udpByteCount);

			if (tcpReport.getRttUpMin() == null || (counters.firstTimestamp != null && counters.firstTimestamp < tcpReport.getRttUpMin()))
				tcpReport.setRttUpMin(counters.firstTimestamp);
			if (tcpReport.getRttUpMax() == null || counters.rttUpMax > tcpReport.getRttUpMax())
				tcpReport.setRttUpMax(counters.rttUpMax);

			tcpReport.addRttAccUpValues(counters.icmpCount);
			tcpReport.addRttUpTotal(counters.icmpByteCount);

			if (tcpReport.getMssReqMaxValue() == null || counters.byteCount > tcpReport.getMssReqMaxValue())
				tcpReport.setMssReqMaxValue(counters.byteCount);
		}

		// Cached on every call, so the running totals are stored even when the file list was
		// empty.
		reports.cache(tcpReport);
	}

	/**
	 * Stores each report as one plain event row named by the event's toString, and logs its name,
	 * parameters and the session trigger. A null session or list writes nothing. A cache failure
	 * is logged and the loop continues; the entity is discarded either way.
	 */
	protected final void recordEvents(List<? extends EventReport2> events, Repository<LogEvents> repository, int sessionPart) {
		if (session == null || events == null)
			return;

		for (EventReport2 eventData : events) {
			EventBase eventBase = eventData.getEvent();
			LogEvents eventEntity = repository.createEntity();
			eventEntity.setId(repository,session.getSessionId(), sessionPart, eventBase.networkOffset, eventData);
			eventEntity.setName(eventBase.toString());
			eventEntity.fillParameters(eventData);

			try {
				repository.cache(eventEntity);
			} catch (Exception e) {
				core.appContext.logger.log(e);
			}
			core.appContext.logger.log(eventEntity.getName() + ": " + eventEntity.getParams() + " (Session: " + session.getSessionTrigger() + ")");
			repository.discard(eventEntity);
		}
	}

    /**
     * Works like recordEvents but writes each report twice: first as a located event with user,
     * network and cell fields, then as a plain event. The located row is counted with fullTest
     * true, so it adds to both the located and the user-event counters in every grid size.
     */
    protected final void recordLocatedEvents(List<? extends EventReport2> events, Repository<LogEvents> eventsRep, Repository<LogLocatedEvents> locatedEventsRep, int sessionPart) {
        if (session == null || events == null)
            return;

        for (EventReport2 eventData : events) {
            EventBase eventBase = eventData.getEvent();

            LogLocatedEvents locatedEventEntity = locatedEventsRep.createEntity();
            locatedEventEntity.setId(locatedEventsRep,session.getSessionId(), sessionPart, eventBase.networkOffset, eventData);
            locatedEventEntity.setUserId(eventData.userId);
            locatedEventEntity.setMnc(eventData.mnc);
            locatedEventEntity.setMcc(eventData.mcc);
            locatedEventEntity.setCellId(eventData.cellId);
            locatedEventEntity.setLac(eventData.lac);
            locatedEventEntity.setName(eventBase.toString());
            locatedEventEntity.fillParameters(eventData);

            // An event that carries its own location is positioned through fillCustomLocation,
            // which also receives the bucket's current location; otherwise the position comes from
            // the report.
            if (eventBase.getLocation() != null){
                locatedEventEntity.fillCustomLocation(eventBase, core.bufferStore.stableBucket.location);
            }else{
                locatedEventEntity.fillLocation(eventData);
            }

            try {
                locatedEventsRep.cache(locatedEventEntity);
            } catch (Exception e) {
                core.appContext.logger.log(e);
            }
            countLocatedEvent(locatedEventEntity,true);
            locatedEventsRep.discard(locatedEventEntity);

            // The plain copy is written even when caching the located row failed.
            LogEvents eventEntity = eventsRep.createEntity();
            eventEntity.setId(eventsRep,session.getSessionId(), sessionPart, eventBase.networkOffset, eventData);
            eventEntity.setName(eventBase.toString());
            eventEntity.fillParameters(eventData);

            try {
                eventsRep.cache(eventEntity);
            } catch (Exception e) {
                core.appContext.logger.log(e);
            }
            core.appContext.logger.log(eventEntity.getName() + ": " + eventEntity.getParams() + " (Session: " + session.getSessionTrigger() + ")");
            eventsRep.discard(eventEntity);
        }
    }

	/**
	 * Writes one radio row from the stable profile and the bucket's signal readings, passing each
	 * value as held, nulls included. The data technologies are stored as DataTechnology.toMask
	 * values.
	 */
	protected final void recordRadioBasic(Repository<LogRadio> radios, long secsElapsed, long secsDelta) {
		LogRadio radio = radios.createEntity();
		radio.setSecsElapsed((int) secsElapsed);
		radio.setSecsDelta((int) secsDelta);
		radio.setSessionId(session.getSessionId());

		radio.setDataTechnologyDownlink(DataTechnology.toMask(core.bufferStore.stableBucket.stable.uploadLimitType));
		radio.setDataTechnologyUplink(DataTechnology.toMask(core.bufferStore.stableBucket.stable.downloadLimitType));
		radio.setPsc(core.bufferStore.stableBucket.stable.psc);
		radio.setRxLev(core.bufferStore.stableBucket.signal2gDbm);
		radio.setRscp(core.bufferStore.stableBucket.signal3gDbm);
		radio.setLteRsrp(core.bufferStore.stableBucket.lteRsrp);
		radio.setLteRsrq(core.bufferStore.stableBucket.lteRsrq);

		radios.cache(radio);
		radios.discard(radio);
	}

	/**
	 * When secsDelta is positive, first writes a row holding only time and session at secsElapsed
	 * - lastSessionSecs to cover the gap. recordRadioBasic then writes the measured row at
	 * secsElapsed and receives lastSessionSecs as its delta. Example: 200, 15, 3 gives a bare row
	 * at 185 with delta 3 and a full row at 200 with delta 15.
	 */
	protected final void recordRadio(Repository<LogRadio> repos, long secsElapsed, long lastSessionSecs, long secsDelta) {
		if (secsDelta > 0) {
			LogRadio radio = repos.createEntity();
			radio.setSecsElapsed((int) (secsElapsed - lastSessionSecs));
			radio.setSecsDelta((int) (secsDelta));
			radio.setSessionId(session.getSessionId());

			repos.cache(radio);
			repos.discard(radio);
		}

		recordRadioBasic(repos, secsElapsed, lastSessionSecs);
	}

	/**
	 * Writes two extended radio rows for the same second, carrier 0 and carrier 1. The carrier 0
	 * fields are filled only when the bucket's radio and its carrier0 are present, and the shared
	 * TTI counts only when radio is present. The carrier 1 row reads radio.carrier1 with no such
	 * checks, so both radio and carrier1 must be set before this is called.
	 */
	protected final void recordRadioExtended(Repository<LogRadioExtended> repos, long secsElapsed, long secsDelta) {
		LogRadioExtended radio = repos.createEntity();
		radio.setCarrier(0);
		radio.setSessionId(session.getSessionId());
		radio.setSecsElapsed((int) secsElapsed);
		radio.setSecsDelta((int) secsDelta);
		if (core.bufferStore.stableBucket.radio != null) {
			if (core.bufferStore.stableBucket.radio.carrier0 != null) {
				radio.setUarfcn(core.bufferStore.stableBucket.radio.carrier0.uarfcn);
				radio.setPsc(core.bufferStore.stableBucket.radio.carrier0.psc);
				radio.setRssi(core.bufferStore.stableBucket.radio.carrier0.rssi);
				radio.setEcio(core.bufferStore.stableBucket.radio.carrier0.ecio);
				radio.setRscp(core.bufferStore.stableBucket.radio.carrier0.rscp);
				radio.setCqi(core.bufferStore.stableBucket.radio.carrier0.cqi);
				radio.setHsDschQam16Packets(core.bufferStore.stableBucket.radio.carrier0.hsDschQam16Packets);
				radio.setHsDschQam64Packets(core.bufferStore.stableBucket.radio.carrier0.hsDschQam64Packets);
				radio.setHsDschQpskPackets(core.bufferStore.stableBucket.radio.carrier0.hsDschQpskPackets);
				radio.setHsDschUplinkTotalPackets(core.bufferStore.stableBucket.radio.carrier0.hsDschUplinkTotalPackets);
				radio.setHsDschSchedPackets(core.bufferStore.stableBucket.radio.carrier0.hsDschSchedPackets);
				radio.setHsDschNackPackets(core.bufferStore.stableBucket.radio.carrier0.hsDschNackPackets);
				radio.setHsDschTraffic(core.bufferStore.stableBucket.radio.carrier0.hsDschTraffic);
				radio.setNumberOfCodes(core.bufferStore.stableBucket.radio.carrier0.numberOfCodes);
				radio.setTtisWithCodes((core.bufferStore.stableBucket.radio.carrier0.ttisWithCodes));
				radio.setTtisWith1TbOnThisCarrier(core.bufferStore.stableBucket.radio.carrier0.ttisWith1TbOnThisCarrier);
			}

			radio.setTtisWith0Tbs(core.bufferStore.stableBucket.radio.ttisWith0Tbs);
			radio.setTtisWith2Tbs(core.bufferStore.stableBucket.radio.ttisWith2Tbs);
		}

		repos.cache(radio);
		repos.discard(radio);

		LogRadioExtended radio2 = repos.createEntity();
		radio2.setCarrier(1);
		radio2.setSessionId(session.getSessionId());
		radio2.setSecsElapsed((int) secsElapsed);
		radio2.setSecsDelta((int) secsDelta);

		radio2.setUarfcn(core.bufferStore.stableBucket.radio.carrier1.uarfcn);
		radio2.setPsc(core.bufferStore.stableBucket.radio.carrier1.psc);
		radio2.setRssi(core.bufferStore.stableBucket.radio.carrier1.rssi);
		radio2.setEcio(core.bufferStore.stableBucket.radio.carrier1.ecio);
		radio2.setRscp(core.bufferStore.stableBucket.radio.carrier1.rscp);
		radio2.setCqi(core.bufferStore.stableBucket.radio.carrier1.cqi);
		radio2.setHsDschQam16Packets(core.bufferStore.stableBucket.radio.carrier1.hsDschQam16Packets);
		radio2.setHsDschQam64Packets(core.bufferStore.stableBucket.radio.carrier1.hsDschQam64Packets);
		radio2.setHsDschQpskPackets(core.bufferStore.stableBucket.radio.carrier1.hsDschQpskPackets);
		radio2.setHsDschUplinkTotalPackets(core.bufferStore.stableBucket.radio.carrier1.hsDschUplinkTotalPackets);
		radio2.setHsDschSchedPackets(core.bufferStore.stableBucket.radio.carrier1.hsDschSchedPackets);
		radio2.setHsDschNackPackets(core.bufferStore.stableBucket.radio.carrier1.hsDschNackPackets);
		radio2.setHsDschTraffic(core.bufferStore.stableBucket.radio.carrier1.hsDschTraffic);
		radio2.setNumberOfCodes(core.bufferStore.stableBucket.radio.carrier1.numberOfCodes);
		radio2.setTtisWithCodes((core.bufferStore.stableBucket.radio.carrier1.ttisWithCodes));
		radio2.setTtisWith0Tbs(core.bufferStore.stableBucket.radio.ttisWith0Tbs);
		radio2.setTtisWith1TbOnThisCarrier(core.bufferStore.stableBucket.radio.carrier1.ttisWith1TbOnThisCarrier);
		radio2.setTtisWith2Tbs(core.bufferStore.stableBucket.radio.ttisWith2Tbs);

		repos.cache(radio2);
		repos.discard(radio2);
	}

	/**
	 * Writes a gap row as recordRadio does, then recordRadioFull writes the measured row at
	 * secsElapsed with lastSessionSecs as its delta.
	 */
	protected final void recordRadioDeltaFull(Repository<LogRadio> repos, long secsElapsed, long lastSessionSecs, long secsDelta) {

		if (secsDelta > 0) {
			LogRadio radio = repos.createEntity();
			radio.setSecsElapsed((int) (secsElapsed - lastSessionSecs));
			radio.setSecsDelta((int) (secsDelta));
			radio.setSessionId(session.getSessionId());

			repos.cache(radio);
			repos.discard(radio);
		}

		recordRadioFull(repos, secsElapsed, lastSessionSecs);
	}

	/**
	 * Writes one row with the install id, app version with suffix, session trigger, license and
	 * the user profile and activity thresholds from the install's config. The config comes from
	 * configCache by install id and is used without a null check.
	 */
	protected final void recordNxRay(Repository<LogNxRay> repos, Session session) {
		LogNxRay nxRay = repos.createEntity();

		nxRay.setInstallId(session.getInstallId());
		nxRay.setSessionId(session.getSessionId());
		nxRay.setVersion(NxCore.getVersionWithSuffix());
		nxRay.setSessionTrigger(session.getSessionTrigger());
		nxRay.setLicense(session.getLicense());
		Config config = core.persistence.configCache.getConfig(session.getInstallId());
		nxRay.setUserProfile(config.getUserProfile());
		nxRay.setActivityRadioUploadThreshold(config.getActivityRadioUploadThreshold());
		nxRay.setActivityRadioDownloadThreshold(config.getActivityRadioDownloadThreshold());
		nxRay.setActivityIpUploadThreshold(config.getActivityIpUploadThreshold());
		nxRay.setActivityIpDownloadThreshold(config.getActivityIpDownloadThreshold());

		repos.cache(nxRay);
		repos.discard(nxRay);
	}

	/**
	 * Delegates to recordOs with the database's os repository.
	 */
	protected final void saveOsSnapshot(LogDatabase2 logStore, Session session) {
		this.recordOs(logStore.os, session);
	}


    /**
     * The last PDP event written by recordStateChanges. It survives between calls, so a state
     * repeated across flushes is not written again. It stays null until the first event is
     * recorded.
     */
    protected PdpEvent lastConnectivityState = null;

    /**
     * Records every change of the PDP state; failures and drops are also stored as located events.
     */
    protected final void recordStateChanges(Repository<LogEvents> eventsRep, Repository<LogLocatedEvents> locatedEventsRep, int sessionPart) {
        // timedRawEntries holds data-session reports, and each element is cast to PdpEvent below.
        if (session == null || core.bufferStore.stableBucket.timedRawEntries == null)
            return;

        List<DataSessionEventData> serviceStates = core.bufferStore.stableBucket.timedRawEntries;

        for (DataSessionEventData stateData : serviceStates) {
            PdpEvent serviceState = (PdpEvent) stateData.getEvent();

            // Only a change of type against the last written event is recorded. For example, Drop,
            // Drop, Fail writes Drop and then Fail.
            if (lastConnectivityState == null || lastConnectivityState.type != serviceState.type) {
                // Failures are always located; drops are located only while NxCore.coreActive is
                // set.
                boolean recordLocated = serviceState.type == PdpEventType.Fail
                        || (serviceState.type == PdpEventType.Drop && NxCore.coreActive);

                // A drop caused by disabled data is not stored as located event.
                if (serviceState.type == PdpEventType.Drop && serviceState.cause!= null
                        && serviceState.cause.equalsIgnoreCase("dataDisabled") && (serviceState.previousState == PdpEvent.ConnectionState.Active
                        || serviceState.previousState == PdpEvent.ConnectionState.Disconnecting
                        || serviceState.previousState == PdpEvent.ConnectionState.Default) ) {
                    // The cause is compared ignoring case, and the override applies only after one
                    // of the three listed previous states.
                    recordLocated=false;
                }

                if (recordLocated){
                    LogLocatedEvents eventEntity = locatedEventsRep.createEntity();
                    eventEntity.setId(locatedEventsRep,session.getSessionId(), sessionPart, serviceState.networkOffset, stateData);
                    eventEntity.fillLocation(stateData);
                    eventEntity.setUserId(stateData.userId);
                    eventEntity.setMnc(stateData.mnc);
                    eventEntity.setMcc(stateData.mcc);
                    eventEntity.setCellId(stateData.cellId);
                    eventEntity.setLac(stateData.lac);
                    eventEntity.setName(serviceState.toString());
                    eventEntity.fillParameters(stateData);

                    try {
                        locatedEventsRep.cache(eventEntity);
                    } catch (Exception ignore) {
                        core.appContext.logger.log(ignore);
                    }
                    countLocatedEvent(eventEntity, false);
                    locatedEventsRep.discard(eventEntity);
                }

                LogEvents eventEntity = eventsRep.createEntity();
                eventEntity.setId(eventsRep,session.getSessionId(), sessionPart, serviceState.networkOffset, stateData);
                eventEntity.setName(serviceState.toString());
                eventEntity.fillParameters(stateData);

                try {
                    eventsRep.cache(eventEntity);
                } catch (Exception ignore) {
                }
                eventsRep.discard(eventEntity);

                // Updated only inside the change branch, so a skipped repeat never moves the
                // reference.
                lastConnectivityState = serviceState;
            }
        }
    }

    /**
     * The last service event written by recordServiceStates. It is null until the first one, which
     * is what lets a leading RetrievedService be skipped.
     */
    protected ServiceEvent lastServiceState = null;

	/**
	 * Follows the same flow as recordEvents for operator reports, but on a cache failure it logs a
	 * fixed message before the exception.
	 */
	protected final void recordSystemEvents(List<OperatorEventData> events, Repository<LogEvents> repository, int sessionPart) {
		if (session == null || events == null)
			return;

		for (OperatorEventData eventData : events) {
			EventBase eventBase = eventData.getEvent();
			LogEvents eventEntity = repository.createEntity();
			eventEntity.setId(repository,session.getSessionId(), sessionPart, eventBase.networkOffset, eventData);
			eventEntity.setName(eventBase.toString());
			eventEntity.fillParameters(eventData);

			try {
				repository.cache(eventEntity);
			} catch (Exception e) {
				core.appContext.logger.log("Exception saving SystemEvent.");
				core.appContext.logger.log(e);
			}
			core.appContext.logger.log(eventEntity.getName() + ": " + eventEntity.getParams() + " (Session: " + session.getSessionTrigger() + ")");
			repository.discard(eventEntity);
		}
	}

    /**
     * Records changes of the service state; a retrieved or lost service is also stored as located event.
     * A retrieved service without a previous state is skipped.
     *
     * @param eventsRep events repository
     * @param locatedEventsRep locatedEvents repository
     * @param sessionPart session part reference
     */
    protected final void recordServiceStates(Repository<LogEvents> eventsRep, Repository<LogLocatedEvents> locatedEventsRep, int sessionPart) {
        // The timedGps list is read as service-state reports, and each element is cast to
        // ServiceEvent.
        if (session == null || core.bufferStore.stableBucket.timedGps == null)
            return;

        List<SimpleEventData> serviceStates = core.bufferStore.stableBucket.timedGps;

        for (SimpleEventData stateData : serviceStates) {
            ServiceEvent serviceState = (ServiceEvent) stateData.getEvent();
            // Example: with no previous state, the sequence RetrievedService, NoService,
            // NoService, RetrievedService writes NoService and then RetrievedService.
            if ((lastServiceState != null && lastServiceState.type == serviceState.type)
                    || (lastServiceState == null && serviceState.type == ServiceState2.RetrievedService))
                continue;
            LogEvents eventEntity = eventsRep.createEntity();
            eventEntity.setId(eventsRep,session.getSessionId(), sessionPart, serviceState.networkOffset, stateData);
            eventEntity.setName(serviceState.toString());
            eventEntity.fillParameters(stateData);

            switch (serviceState.type) {
                case RetrievedService:
                case NoService:
                    // Only a regained or lost service becomes a located event, and it is counted
                    // in the located counters only.
                    LogLocatedEvents locatedEventEntity = locatedEventsRep.createEntity();
                    locatedEventEntity.setId(locatedEventsRep, session.getSessionId(), sessionPart, serviceState.networkOffset, stateData);
                    locatedEventEntity.fillLocation(stateData);
                    locatedEventEntity.setUserId(stateData.userId);
                    locatedEventEntity.setMnc(stateData.mnc);
                    locatedEventEntity.setMcc(stateData.mcc);
                    locatedEventEntity.setCellId(stateData.cellId);
                    locatedEventEntity.setLac(stateData.lac);
                    locatedEventEntity.setName(serviceState.toString());
                    locatedEventEntity.fillParameters(stateData);
                    // This cache call and the one for the plain row are not wrapped in a try
                    // block, so an exception leaves the loop and lastServiceState keeps its
                    // previous value.
                    locatedEventsRep.cache(locatedEventEntity);
                    countLocatedEvent(locatedEventEntity, false);
                    locatedEventsRep.discard(locatedEventEntity);
                    break;
                default:
                    break;
            }

            // Logged before the plain row is cached, so the log line appears even if caching then
            // throws.
            core.appContext.logger.log("SERVICE STATE: " + serviceState.toString() + " (Session: " + session.getSessionTrigger() + ")");
            eventsRep.cache(eventEntity);
            eventsRep.discard(eventEntity);

            lastServiceState = serviceState;
        }
    }

    /**
     * Writes a handover event when the radio generation moved between 2G, 3G and 4G since the
     * previous call. It needs a known previous technology, so the first call after construction
     * only records the current one. The event is written if the bucket saw traffic over a data
     * technology other than Wifi, None or Unknown, or if flush is set, whatever the traffic.
     */
    protected final void recordHandover(Repository<LogEvents> eventsRep, int sessionPart, long ts, boolean newSession, boolean flush) {
        if (session == null || core.bufferStore.stableBucket.stable.radioTechnology == null)
            return;
        NetworkType currentRadioTechnology = core.bufferStore.stableBucket.stable.radioTechnology;
        DataTechnology currentDataTechnology = core.bufferStore.stableBucket.stable.uploadLimitType;

        // Same-generation repeats and moves to or from any other NetworkType value never count as
        // different.
        boolean different = lastRadioTechnology != null && ((lastRadioTechnology == NetworkType._2g && currentRadioTechnology == NetworkType._3g) ||
                (lastRadioTechnology == NetworkType._2g && currentRadioTechnology == NetworkType._4g) ||
                (lastRadioTechnology == NetworkType._3g && currentRadioTechnology == NetworkType._2g) ||
                (lastRadioTechnology == NetworkType._3g && currentRadioTechnology == NetworkType._4g) ||
                (lastRadioTechnology == NetworkType._4g && currentRadioTechnology == NetworkType._2g) ||
                (lastRadioTechnology == NetworkType._4g && currentRadioTechnology == NetworkType._3g));
        // flush alone is enough, so a pending generation change is written on flush even without
        // traffic.
        if (different && (((core.bufferStore.stableBucket.txTotal > 0 || core.bufferStore.stableBucket.rxTotal > 0)
                        && currentDataTechnology != DataTechnology.Wifi && currentDataTechnology != DataTechnology.None
                        && currentDataTechnology != DataTechnology.Unknown) || flush)) {
            // The event is built here rather than taken from the bucket; it is stamped with
            // SystemClock.elapsedRealtime() and wrapped in a report with ts and newSession.
            EventBase eventBase = new NetworkEvent(SystemClock.elapsedRealtime(), null);
			EventReport2 eventData = new EventReport2(eventBase, ts, newSession);

            LogEvents eventEntity = eventsRep.createEntity();
            eventEntity.setId(eventsRep, session.getSessionId(), sessionPart, eventBase.networkOffset, eventData);
            // The name is HANDOVER followed by the previous and current technologies' toString
            // values in upper case, joined by a hyphen.
            eventEntity.setName("HANDOVER " + lastRadioTechnology.toString().toUpperCase() + "-" + currentRadioTechnology.toString().toUpperCase());
            eventEntity.fillParameters(eventData);

            core.appContext.logger.log(Strings.format("%s <%s>", eventEntity.getName(), eventEntity.getParams()));
            eventsRep.cache(eventEntity);
            eventsRep.discard(eventEntity);
        }

        // Runs whether or not an event was written, so each call compares against the previous
        // call's technology.
        lastRadioTechnology = currentRadioTechnology;
    }

	/**
	 * Writes a location row only when the bucket's position differs from the last one written,
	 * together with the distance to it in metres; ts is stored as secsElapsed. After writing,
	 * lastLocation takes the current values, so the next call compares against them.
	 */
	protected final void recordLocation(Repository<LogLocation> repos, long ts) {
		NetworkStats2.LocationInfo current = core.bufferStore.stableBucket.location;
		double distance;
		boolean different;

		// There are five cases. Both readings present and all fields equal gives no row. Both
		// present with coordinates gives the distance from Location.distanceBetween. Both present
		// but a coordinate missing gives a row with distance 0. No previous reading and current
		// coordinates gives a row with distance 0. A missing current reading or coordinate with no
		// previous reading ends the call.
		if (lastLocation != null && current != null) {
			if (lastLocation.latitude == current.latitude && lastLocation.longitude == current.longitude
					&& lastLocation.altitude == current.altitude && lastLocation.speed == current.speed
					&& lastLocation.bearing == current.bearing && lastLocation.accuracy == current.accuracy
					&& lastLocation.verticalAccuracy == current.verticalAccuracy && lastLocation.provider == current.provider && lastLocation.source == current.source) {
				distance = 0;
				different = false;
			} else if (lastLocation.longitude != null && lastLocation.latitude != null && current.longitude != null && current.latitude != null) {
				float[] results = new float[3];
				// results[0] receives the distance; the other two slots take the initial and final
				// bearings, which is why the array holds three values.
				Location.distanceBetween(lastLocation.latitude, lastLocation.longitude, current.latitude, current.longitude, results);
				distance = results[0];
				different = true;
			} else {
				distance = 0;
				different = true;
			}
		} else if (current == null || current.longitude == null || current.latitude == null) {
			distance = 0;
			different = false;
		} else {
			distance = 0;
			different = true;
		}

		if (!different)
			return;

        LogLocation location = repos.createEntity();
		location.setSecsElapsed((int) ts);
		location.setSessionId(session.getSessionId());
		location.setLatitude(current.latitude);
		location.setLongitude(current.longitude);
        location.setAltitude(current.altitude);
		location.setSpeed(current.speed);
		location.setDirection(current.bearing);
		location.setHorizontalAccuracy(current.accuracy);
        location.setVerticalAccuracy(current.verticalAccuracy);
        location.setDistance(distance);
		location.setProvider(current.provider);
        location.setEnabledProviders(current.source);

		repos.cache(location);
		repos.discard(location);

		// Created once, then updated through copyFrom instead of holding the bucket's own
		// LocationInfo reference.
		if (lastLocation == null)
			lastLocation = new NetworkStats2.LocationInfo();

		lastLocation.copyFrom(current);
	}

	/**
	 * Writes the full IP row for one interval: totals, peaks, averages as app traffic and the up
	 * and down kbps from the bucket, with the long counters narrowed to int.
	 */
	protected final void recordIpTraffic(Repository<LogIp> repos, long secsElapsed, long secsDelta) {
		LogIp ip = repos.createEntity();
		ip.setSecsElapsed((int) secsElapsed);
		ip.setSecsDelta((int) secsDelta);
		ip.setSessionId(session.getSessionId());
		ip.setTotalTrafficUp((int) core.bufferStore.stableBucket.txTotal);
		ip.setTotalTrafficDown((int) core.bufferStore.stableBucket.rxTotal);

		ip.setMaxTrafficUp((int) core.bufferStore.stableBucket.txPeak);
		ip.setMaxTrafficDown((int) core.bufferStore.stableBucket.rxPeak);

		ip.setAppTrafficUp((int) core.bufferStore.stableBucket.txAverage);
		ip.setAppTrafficDown((int) core.bufferStore.stableBucket.rxAverage);

		ip.setActiveTrafficUp(core.bufferStore.stableBucket.uploadKbps);
		ip.setActiveTrafficDown(core.bufferStore.stableBucket.downloadKbps);

		repos.cache(ip);
		repos.discard(ip);
	}

	/**
	 * The generation seen at the previous recordHandover call; null until the first call.
	 */
	protected NetworkType lastRadioTechnology = null;
	/**
	 * The operator profile last written by either operator method. Because the two methods share
	 * it, a change is written only by whichever of recordOperator or recordOperatorDetailed sees
	 * it first.
	 */
	protected NetworkStats2.Profile lastOperator;
    protected Integer lastCount = null;
    /**
     * The values of the position last written by recordLocation; null until the first row.
     */
    protected NetworkStats2.LocationInfo lastLocation;

	/**
	 * Uses the same gap pattern as recordRadio. With a positive secsDelta, an empty row is written
	 * at secsElapsed - lastSessionSecs spanning secsDelta. recordSystem then writes the full
	 * snapshot at secsElapsed with lastSessionSecs as its delta.
	 */
	protected final void recordSystemDelta(Repository<LogSystem> repos, long secsElapsed, long lastSessionSecs, long secsDelta) {
		if (secsDelta > 0) {
			LogSystem system = repos.createEntity();
			system.setSecsElapsed((int) (secsElapsed - lastSessionSecs));
			system.setSecsDelta((int) (secsDelta));
			system.setSessionId(session.getSessionId());

			repos.cache(system);
			repos.discard(system);
		}

		recordSystem(repos, secsElapsed, lastSessionSecs);
	}

    /**
     * Writes an operator row only when the stable profile differs from lastOperator by
     * matchesSettings. The first call always writes and keeps a copy; later changes are copied
     * into the existing lastOperator object. Example: profiles A, A, B over three calls write rows
     * for the first A and for B.
     */
    protected final void recordOperator(Repository<LogOperator> repos, long secsElapsed) {
        NetworkStats2.Profile current = core.bufferStore.stableBucket.stable;
        boolean save = true;
        if (lastOperator == null) {
            lastOperator = current.copy();
        } else if (lastOperator.matchesSettings(current)) {
            save = false;
        } else {
            current.copyInto(lastOperator);
        }

        if (save) {
            LogOperator operator = repos.createEntity();
            operator.setSecsElapsed((int) secsElapsed);
            operator.setSessionId(session.getSessionId());
            operator.setName(current.operatorName);
            operator.setMcc(current.maxRtt);
            operator.setMnc(current.minBw);
            operator.setRat(current.radioTechnology);
            operator.setDataTechnologyDownlink(current.uploadLimitType);
            operator.setDataTechnologyUplink(current.downloadLimitType);
            operator.setLac(current.lac);
            operator.setCellId(current.cellId);

            repos.cache(operator);
            repos.discard(operator);
        }
    }

    /**
     * Uses the same change detection on the shared lastOperator as recordOperator. In debug builds
     * with systemRadio present, it also stores the system cell, area, RAT and data technologies,
     * and logs when the system RAT differs from the one seen at the previous write.
     */
    protected final void recordOperatorDetailed(Repository<LogOperator> repos, long secsElapsed) {
        NetworkStats2.Profile current = core.bufferStore.stableBucket.stable;
        boolean save = true;
        if (lastOperator == null) {
            lastOperator = current.copy();
        } else if (lastOperator.matchesSettings(current)) {
            save = false;
        } else {
            current.copyInto(lastOperator);
        }

        if (save) {
            LogOperator operator = repos.createEntity();
            operator.setSecsElapsed((int) secsElapsed);
            operator.setSessionId(session.getSessionId());
            operator.setName(current.operatorName);
            operator.setMcc(current.maxRtt);
            operator.setMnc(current.minBw);
            operator.setLac(current.lac);
            operator.setCellId(current.cellId);
            operator.setRat(current.radioTechnology);
            operator.setDataTechnologyDownlink(current.uploadLimitType);
            operator.setDataTechnologyUplink(current.downloadLimitType);

            if (core.bufferStore.stableBucket.systemRadio != null && NxConfig.IsDebugBuild) {
                operator.setCellIdSystem(core.bufferStore.stableBucket.systemRadio.cellId);
                operator.setLacSystem(core.bufferStore.stableBucket.systemRadio.lac);
                operator.setRatTmp(core.bufferStore.stableBucket.systemRadio.rat);
                if (core.bufferStore.stableBucket.systemRadio.rat != null) {
                    // lastRatSystem is updated only for a non-null RAT, so a null reading does not
                    // reset the comparison.
                    if (lastRatSystem != null && lastRatSystem != core.bufferStore.stableBucket.systemRadio.rat) {
                        core.appContext.logger.log("New rat_system changed new rat = " + core.bufferStore.stableBucket.systemRadio.rat + ". last rat = " + lastRatSystem);
                    }
                    lastRatSystem = core.bufferStore.stableBucket.systemRadio.rat;
                }
                operator.setDataTechnologyDownlinkTmp(core.bufferStore.stableBucket.systemRadio.dataTechDownlink);
                operator.setDataTechnologyUplinkTmp(core.bufferStore.stableBucket.systemRadio.dataTechUplink);
            }

            repos.cache(operator);
            repos.discard(operator);
        }
    }

    /**
     * The system RAT seen at the last detailed operator write; null until the first one.
     */
    private NetworkType lastRatSystem = null;

	/**
	 * Lets counters that are still null on a freshly created summary row be added to.
	 */
	private static Integer nullToZero(Integer value) {
		return value == null ? 0 : value;
	}

	private static Long nullToZeroLong(Long value) {
		return value == null ? 0 : value;
	}

	// Larger of two values, ignoring nulls.
	private static Long maxOf(Long first, Long second) {
		// Example: maxOf(5, null) is 5, maxOf(null, 7) is 7, and maxOf(null, null) is null; two
		// non-null values are compared as doubles.
		if (first != null) {
			if (second == null) {
				second = first;
			} else {
				second = (long) Math.max(first.doubleValue(), second.doubleValue());
			}
		}
		return second;
	}

	/**
	 * Returns the second after the latest record already stored for the session, or 0 if there is none.
	 * Closes the session and throws if a stored record is not before {@code now}.
	 */
	protected final synchronized long findFlushStart(Session session, LogDatabase2 logStore, long now) {
		// Checks five sources in order: the session's lastTimeFlushed, the latest location row of
		// the session, the latest event row of the session, the latest LogSession row, and the
		// latest system row through findLastSecBySecElapsed. Any value that is not below now runs
		// updateStatus on the session and throws an IllegalStateException before the next source
		// is read.
		Long lastSessionSecsElapsed = null;
		String dailyTimestamp = session.getDailyTimestamp();
		Long lastTimeFlushed = session.getLastTimeFlushed();
		if (lastTimeFlushed != null && lastTimeFlushed >= now) {
			core.persistence.sessionManager.updateStatus(session);
			throw new IllegalStateException(Strings.format("Aborting: Recovered a future lastSessionFlushed %d (%s). Close session.",
					lastTimeFlushed, Dates.formatTimestamp(dailyTimestamp, lastTimeFlushed)));
		}

		Query locationQuery = new Query();
		Criterion<LogLocation> locationCriteria = logStore.location.newCriteria();
		locationQuery.addAndCondition(locationCriteria.equalTo(LogLocation.SESSION_ID, session.getSessionId()));
		// The condition below Integer.MAX_VALUE, with descending order and a limit of 1, selects
		// the single row with the largest secsElapsed.
		locationQuery.addAndCondition(locationCriteria.lessThan(LogLocation.SECS_ELAPSED, Integer.valueOf(Integer.MAX_VALUE)));
		locationQuery.ascending = false;
		locationQuery.setLimit(1);
		List<LogLocation> locations = logStore.location.find(locationQuery);
		Integer locationSecsElapsed;
		Long lastLocationSecsElapsed;
		// A location row with a null secsElapsed counts as none.
		if (locations.size() > 0 && (locationSecsElapsed = locations.get(0).getSecsElapsed()) != null) {
			lastLocationSecsElapsed = locationSecsElapsed.longValue();
			if (lastLocationSecsElapsed >= now) {
				core.persistence.sessionManager.updateStatus(session);
				throw new IllegalStateException(Strings.format("Aborting: Recovered a future lastLocationSecsElapsed %d (%s). Close session.",
						lastLocationSecsElapsed, Dates.formatTimestamp(dailyTimestamp, lastLocationSecsElapsed)));
			}
		} else {
			lastLocationSecsElapsed = null;
		}

		Query eventQuery = new Query();
		Criterion<LogEvents> eventCriteria = logStore.events.newCriteria();
		eventQuery.addAndCondition(eventCriteria.equalTo(LogEvents.SESSION_ID, session.getSessionId()));
		eventQuery.addAndCondition(eventCriteria.lessThan(LogEvents.MILISECS_ELAPSED, Integer.valueOf(Integer.MAX_VALUE)));
		eventQuery.ascending = false;
		eventQuery.setLimit(1);
		List<LogEvents> events = logStore.events.find(eventQuery);
		Long eventMilisecsElapsed;
		Long lastEventSecsElapsed;
		if (events.size() > 0 && (eventMilisecsElapsed = events.get(0).getMilisecsElapsed()) != null) {
			// Event rows store milliseconds, and rounding up keeps a partial second after the
			// event. For example, 12001 ms becomes 13, while 12000 ms stays 12.
			lastEventSecsElapsed = (long) Math.ceil(eventMilisecsElapsed.longValue() / 1000.0);
			if (lastEventSecsElapsed >= now) {
				core.persistence.sessionManager.updateStatus(session);
				throw new IllegalStateException(Strings.format("Aborting: Recovered a future lastEventSecsElapsed %d (%s). Close session.",
						lastEventSecsElapsed, Dates.formatTimestamp(dailyTimestamp, lastEventSecsElapsed)));
			}
		} else {
			lastEventSecsElapsed = null;
		}

		Query sessionQuery = new Query();
		// The session and system queries carry no session-id condition, so they return the latest
		// row across the whole table.
		sessionQuery.addAndCondition(logStore.session.newCriteria().lessThan(LogSession.SECS_ELAPSED, Integer.valueOf(Integer.MAX_VALUE)));
		sessionQuery.ascending = false;
		sessionQuery.setLimit(1);
		List<LogSession> sessions = logStore.session.find(sessionQuery);
		if (sessions.size() > 0) {
			Integer sessionSecsElapsed = sessions.get(0).getSecsElapsed();
			if (sessionSecsElapsed != null) {
				lastSessionSecsElapsed = sessionSecsElapsed.longValue();
				if (lastSessionSecsElapsed >= now) {
					core.persistence.sessionManager.updateStatus(session);
					throw new IllegalStateException(Strings.format("Aborting: Recovered a future lastSessionSecsElapsed %d (%s). Close session.",
							lastSessionSecsElapsed, Dates.formatTimestamp(dailyTimestamp, lastSessionSecsElapsed)));
				}
			}
		}

		Long lastSecBySecElapsed = findLastSecBySecElapsed(session, logStore, now);
		// All five values are logged with their formatted times, or left empty when absent, before
		// the maximum is taken.
		core.appContext.logger.log(Strings.format("lastSessionFlushed: ........... %s (%s)",
				lastTimeFlushed != null ? lastTimeFlushed : "",
				lastTimeFlushed != null ? Dates.formatTimestamp(dailyTimestamp, lastTimeFlushed) : ""));
		core.appContext.logger.log(Strings.format("lastLocationSecsElapsed: ...... %s (%s)",
				lastLocationSecsElapsed != null ? lastLocationSecsElapsed : "",
				lastLocationSecsElapsed != null ? Dates.formatTimestamp(dailyTimestamp, lastLocationSecsElapsed) : ""));
		core.appContext.logger.log(Strings.format("lastEventSecsElapsed: ......... %s (%s)",
				lastEventSecsElapsed != null ? lastEventSecsElapsed : "",
				lastEventSecsElapsed != null ? Dates.formatTimestamp(dailyTimestamp, lastEventSecsElapsed) : ""));
		core.appContext.logger.log(Strings.format("lastSessionSecsElapsed: ....... %s (%s)",
				lastSessionSecsElapsed != null ? lastSessionSecsElapsed : "",
				lastSessionSecsElapsed != null ? Dates.formatTimestamp(dailyTimestamp, lastSessionSecsElapsed) : ""));
		core.appContext.logger.log(Strings.format("lastSecBySecElapsed: .......... %s (%s)",
				lastSecBySecElapsed != null ? lastSecBySecElapsed : "",
				lastSecBySecElapsed != null ? Dates.formatTimestamp(dailyTimestamp, lastSecBySecElapsed) : ""));
		// Example: lastTimeFlushed 120, location 118, event 125, session null and system 119 give
		// 125, so the next flush starts at 126.
		Long latest = maxOf(lastTimeFlushed, maxOf(lastLocationSecsElapsed, maxOf(lastEventSecsElapsed, maxOf(lastSessionSecsElapsed, lastSecBySecElapsed))));
		return latest != null ? latest.longValue() + 1L : 0L;
	}

	// Latest stored second-by-second system record, or 0 if there is none.
	protected final synchronized long findLastSecBySecElapsed(Session session, LogDatabase2 logStore, long now) {
		// Applies the same descending, limit-one lookup and future-time check as findFlushStart to
		// the system table. A stored row whose secsElapsed is null also yields 0.
		String dailyTimestamp = session.getDailyTimestamp();
		Query systemQuery = new Query();
		systemQuery.addAndCondition(logStore.system.newCriteria().lessThan(LogSystem.SECS_ELAPSED, Integer.valueOf(Integer.MAX_VALUE)));
		systemQuery.ascending = false;
		systemQuery.setLimit(1);
		List<LogSystem> systems = logStore.system.find(systemQuery);
		if (systems.size() > 0) {
			Integer secsElapsed = systems.get(0).getSecsElapsed();
			if (secsElapsed != null) {
				long lastSecsElapsed = secsElapsed.longValue();
				if (lastSecsElapsed >= now) {
					core.persistence.sessionManager.updateStatus(session);
					throw new IllegalStateException(Strings.format("Aborting: Recovered a future lastSecBySecElapsed %d (%s). Close session.",
							Long.valueOf(lastSecsElapsed), Dates.formatTimestamp(dailyTimestamp, Long.valueOf(lastSecsElapsed))));
				}
				return lastSecsElapsed;
			}
		}
		return 0L;
	}

	/**
	 * Counts of located events per grid key since the last flushLocationSummaries. The precise map
	 * below counts only events with a horizontal accuracy of 200 or less.
	 */
	protected HashMap<String, Integer> locatedEventCounts = new HashMap<String, Integer>();
	protected HashMap<String, Integer> preciseLocatedEventCounts = new HashMap<String, Integer>();
	/**
	 * Counts of located events recorded with fullTest true, per key, with a precise variant under
	 * the same accuracy limit.
	 */
	protected HashMap<String, Integer> userEventCounts = new HashMap<String, Integer>();
	protected HashMap<String, Integer> preciseUserEventCounts = new HashMap<String, Integer>();
	/**
	 * The session the recorder writes for. Methods that read it either return early or fail when
	 * it is null, so it must be set before recording.
	 */
	protected Session session = null;

	/**
	 * For each grid key, a map from the call counter names below to counts. flushLocationSummaries
	 * merges both maps and then clears them.
	 */
	protected HashMap<String, HashMap<String, Integer>> callCounts = new HashMap<String, HashMap<String, Integer>>();
	protected HashMap<String, HashMap<String, Integer>> preciseCallCounts = new HashMap<String, HashMap<String, Integer>>();
	/**
	 * These inner keys of callCounts and preciseCallCounts each map to one LogLocationSummary
	 * column in flushLocationSummaries.
	 */
	protected final String callsStartedMocKey = "callsStartedMOC";
	protected final String callsStartedOkMocKey = "callsStartedOkMOC";
	protected final String callsStartedMtcKey = "callsStartedMTC";
	protected final String callsStartedOkMtcKey = "callsStartedOkMTC";
	protected final String callsEndedMocKey = "callsEndedMOC";
	protected final String callsEndedMtcKey = "callsEndedMTC";
	protected final String callsEndedOkMocKey = "callsEndedOkMOC";
	protected final String callsEndedOkMtcKey = "callsEndedOkMTC";
	protected final String callsSetupTimeKey = "callsSetupTime";

	// Linear power lookup tables, indexed by the negated dB value.
	private static long[] linearPowerTable = new long[120 + 1];
	/**
	 * Uses the same dB-to-linear conversion scaled by one million, without the lower clamp; for
	 * example, index 3 holds about 501187.
	 */
	private static long[] linearPowerTableMicro = new long[120 + 1];
	static {
		// Indices 0 to 36 all hold the value for 37, so readings stronger than -37 dB map to the
		// same linear power. For example, index 40 holds 10^-4 times 10^18, which is 10^14.
		for (int i = 0; i < linearPowerTable.length; i++) {
			if(i < 37) {
				linearPowerTable[i] = (long)(Math.pow(10, -(37) / 10.) * 1000000000000000000.);
			}else{
				linearPowerTable[i] = (long)(Math.pow(10, -(i) / 10.) * 1000000000000000000.);
			}
		}
		for (int i = 0; i < linearPowerTableMicro.length; i++) {
			linearPowerTableMicro[i] = (long)(Math.pow(10, -(i) / 10.) * 1000000.);
		}
	}

	/**
	 * Adds one to the counters for the event's position in three grid sizes, skipping events
	 * without latitude or longitude. With fullTest true the user-event maps are updated as well,
	 * and events with a horizontal accuracy of 200 or less also go into the precise maps.
	 */
	private void countLocatedEvent(LogLocatedEvents eventEntity, boolean fullTest) {
		Double lat = eventEntity.getLatitude();
		Double lon = eventEntity.getLongitude();
		if (lat == null || lon == null)
			return;

		core.persistenceStore.sessions.cacheById(session, this.session);
		String day = core.eventServices.dayFormat.format(new Date(System.currentTimeMillis()));
		// The session's part count enters every key, so counts from different parts are kept
		// apart.
		int part = session.getPartCount();
		// Grid sizes are in micro-degrees: 1000, 8000 and 64000 correspond to 0.001, 0.008 and
		// 0.064 degrees.
		int[] mults = { 1000, 8000, 64000 };
		for (int i = 0; i < mults.length; i++) {
			int mult = mults[i];
			// Coordinates are scaled to micro-degrees and truncated to int.
			int x = (int) (lat * 1E6);
			int y = (int) (lon * 1E6);
			// Shifting negative values by mult - 1 before the integer division makes the snap
			// round down instead of toward zero. For example, x = -1500 with mult 1000 becomes
			// -2499 and then -2000, while x = 47123456 becomes 47123000.
			if (x < 0)
				x = x - mult + 1;
			if (y < 0)
				y = y - mult + 1;
			x = x / mult * mult;
			y = y / mult * mult;
			Object m = eventEntity.getMcc();
			Integer n = eventEntity.getMnc();

			// Example: day D, MCC 123, MNC 45, mult 8000, x 47120000, y 8112000 and part 0 give
			// D/123/45/8000/47120000/8112000/0; a missing MCC or MNC leaves its slot empty.
			String key = day + "/" + (m != null ? m : "") + "/" + (n != null ? (Object) n : "") + "/" + mult + "/" + x + "/" + y + "/" + part;

			if(fullTest) {
				if (eventEntity.getHorizontalAccuracy() <= 200.) {
					Integer value = preciseUserEventCounts.get(key);
					if (value != null)
						value++;
					else
						value = 1;
					preciseUserEventCounts.put(key, value);
				}

				Integer value = userEventCounts.get(key);
				if (value != null)
					value++;
				else
					value = 1;
				userEventCounts.put(key, value);
			}

			// The precise test uses the same limit of 200 that recordLocationSummary applies to
			// its positions.
			if(eventEntity.getHorizontalAccuracy() <= 200.) {
				Integer value = preciseLocatedEventCounts.get(key);
				if (value != null)
					value++;
				else
					value = 1;
				preciseLocatedEventCounts.put(key, value);
			}

			Integer value = locatedEventCounts.get(key);
			if (value != null)
				value++;
			else
				value = 1;
			locatedEventCounts.put(key, value);
		}
	}

	/**
	 * This static method reads no recorder state. It writes one LogCall row per call record, with
	 * the call id stored as milliseconds elapsed. A null list or session writes nothing.
	 */
	protected static void saveCalls(Repository<LogCall> calls, List<CallRecord> callRecords, Session session) {
		if (callRecords == null || session == null)
			return;

		for (CallRecord call : callRecords) {
			LogCall callEntity = calls.createEntity();
			callEntity.setMilisecsElapsed((int) call.callId);
			callEntity.setEndMilisecsElapsed((int) call.endTime);
			callEntity.setInitTimestamp(call.eventTime);
			callEntity.setSessionId(session.getSessionId());
			callEntity.setDirection(call.direction);
			callEntity.setAccessStatus(call.failureType);
			callEntity.setAccessTime(call.failureDelay);
			if (call.lastEventTime != null)
				callEntity.setActiveTime(call.lastEventTime.intValue());
			callEntity.setRetStatus(call.disconnectType);
			callEntity.setRetDuration(call.disconnectDelay);
			EventReport2 loc = null;
			// Moc calls are placed where dialing began, and all other directions where the
			// incoming event arrived. When that state event is absent, the coordinates stay unset.
			if (call.direction == CallDirection.Moc) {
				loc = call.getStateEvent(CallStateMachine.CallState.Dialing);
			} else {
				loc = call.getStateEvent(CallStateMachine.CallState.Incoming);
			}
			if (loc != null) {
				callEntity.setLatitude(loc.latitude);
				callEntity.setLongitude(loc.longitude);
				callEntity.setHorizontalAccuracy(loc.altitude);
			}
			calls.cache(callEntity);
			NxCore.getInstance().appContext.logger.log("Saved call of session " + session.getSessionId() + " at " + Dates.formatTimestamp(session.getDailyTimestamp(), callEntity.getInitTimestamp()));
		}
	}

	/**
	 * Merges the in-memory counters into LogLocationSummary rows, one per key. An existing row
	 * found by key is added to, and a missing one is created with the session's current part.
	 * Precise counters are added only when their map has the key. All six maps are cleared at the
	 * end, so each count is written once; if an exception escapes partway through, the maps are
	 * kept.
	 */
	public final void flushLocationSummaries(Repository<LogLocationSummary> locationSummaries) {
		if (session == null)
			return;
		// Returns only when the located, user and call counts are all empty. The precise event
		// maps can be ignored here because countLocatedEvent only adds a precise key together with
		// its plain one.
		if (userEventCounts.size() == 0 && locatedEventCounts.size() == 0) {
			if (callCounts.size() == 0)
				return;
		}

		core.persistenceStore.sessions.cacheById(session, this.session);
		int part = session.getPartCount();
		for (String key : locatedEventCounts.keySet()) {
			// Looking each key up first makes repeated flushes accumulate into the same row.
			LogLocationSummary entity = locationSummaries.findById(key);
			if (entity == null) {
				entity = locationSummaries.createEntity();
				entity.setKey(key);
				entity.setPart(part);
			}

			// Example: a stored value of 4 and 3 pending give 7 located events; 1 pending precise
			// event over a stored null gives 1.
			int value = nullToZero(entity.getLocatedEvents());
			value += locatedEventCounts.get(key);
			entity.setLocatedEvents(value);
			Integer preciseValue = preciseLocatedEventCounts.get(key);
			if (preciseValue != null) {
				value = nullToZero(entity.getLocatedEventsPrecise());
				value += preciseValue;
				entity.setLocatedEventsPrecise(value);
			}
			locationSummaries.cache(entity);
		}

		for (String key : userEventCounts.keySet()) {
			LogLocationSummary entity = locationSummaries.findById(key);
			if (entity == null) {
				entity = locationSummaries.createEntity();
				entity.setKey(key);
				entity.setPart(part);
			}

			int value = nullToZero(entity.getUserEvents());
			value += userEventCounts.get(key);
			entity.setUserEvents(value);

			Integer preciseValue = preciseUserEventCounts.get(key);
			if (preciseValue != null) {
				value = nullToZero(entity.getUserEventsPrecise());
				value += preciseValue;
				entity.setUserEventsPrecise(value);
			}
			locationSummaries.cache(entity);
		}

		for (String key : callCounts.keySet()) {
			LogLocationSummary entity = locationSummaries.findById(key);
			if (entity == null) {
				entity = locationSummaries.createEntity();
				entity.setKey(key);
				entity.setPart(part);
			}

			HashMap<String, Integer> callCount = callCounts.get(key);

			// Each call counter present in the map is added to its column, and absent counters
			// leave their column untouched.
			if (callCount.containsKey(callsStartedMocKey)) {
				int value = nullToZero(entity.getCallsStartedMOC());
				value += callCount.get(callsStartedMocKey);
				entity.setCallsStartedMOC(value);
			}

			if (callCount.containsKey(callsStartedOkMocKey)) {
				int value = nullToZero(entity.getCallsStartedOkMOC());
				value += callCount.get(callsStartedOkMocKey);
				entity.setCallsStartedOkMOC(value);
			}
			if (callCount.containsKey(callsStartedMtcKey)) {
				int value = nullToZero(entity.getCallsStartedMTC());
				value += callCount.get(callsStartedMtcKey);
				entity.setCallsStartedMTC(value);
			}
			if (callCount.containsKey(callsStartedOkMtcKey)) {
				int value = nullToZero(entity.getCallsStartedOkMTC());
				value += callCount.get(callsStartedOkMtcKey);
				entity.setCallsStartedOkMTC(value);
			}
			if (callCount.containsKey(callsEndedMocKey)) {
				int value = nullToZero(entity.getCallsEndedMOC());
				value += callCount.get(callsEndedMocKey);
				entity.setCallsEndedMOC(value);
			}
			if (callCount.containsKey(callsEndedOkMocKey)) {
				int value = nullToZero(entity.getCallsEndedOkMOC());
				value += callCount.get(callsEndedOkMocKey);
				entity.setCallsEndedOkMOC(value);
			}
			if (callCount.containsKey(callsEndedMtcKey)) {
				int value = nullToZero(entity.getCallsEndedMTC());
				value += callCount.get(callsEndedMtcKey);
				entity.setCallsEndedMTC(value);
			}
			if (callCount.containsKey(callsEndedOkMtcKey)) {
				int value = nullToZero(entity.getCallsEndedOkMTC());
				value += callCount.get(callsEndedOkMtcKey);
				entity.setCallsEndedOkMTC(value);
			}
			if (callCount.containsKey(callsSetupTimeKey)) {
				int value = nullToZero(entity.getTotalCallSetup());
				value += callCount.get(callsSetupTimeKey);
				entity.setTotalCallSetup(value);
			}

			// Precise call counts are looked up under the same key and added only when present.
			HashMap<String, Integer> preciseCallCount = preciseCallCounts.get(key);
			if (preciseCallCount != null) {
				if (preciseCallCount.containsKey(callsStartedMocKey)) {
					int value = nullToZero(entity.getCallsStartedMOCPrecise());
					value += preciseCallCount.get(callsStartedMocKey);
					entity.setCallsStartedMOCPrecise(value);
				}
				if (preciseCallCount.containsKey(callsStartedOkMocKey)) {
					int value = nullToZero(entity.getCallsStartedOkMOCPrecise());
					value += preciseCallCount.get(callsStartedOkMocKey);
					entity.setCallsStartedOkMOCPrecise(value);
				}
				if (preciseCallCount.containsKey(callsStartedMtcKey)) {
					int value = nullToZero(entity.getCallsStartedMTCPrecise());
					value += preciseCallCount.get(callsStartedMtcKey);
					entity.setCallsStartedMTCPrecise(value);
				}
				if (preciseCallCount.containsKey(callsStartedOkMtcKey)) {
					int value = nullToZero(entity.getCallsStartedOkMTCPrecise());
					value += preciseCallCount.get(callsStartedOkMtcKey);
					entity.setCallsStartedOkMTCPrecise(value);
				}
				if (preciseCallCount.containsKey(callsEndedMocKey)) {
					int value = nullToZero(entity.getCallsEndedMOCPrecise());
					value += preciseCallCount.get(callsEndedMocKey);
					entity.setCallsEndedMOCPrecise(value);
				}
				if (preciseCallCount.containsKey(callsEndedOkMocKey)) {
					int value = nullToZero(entity.getCallsEndedOkMOCPrecise());
					value += preciseCallCount.get(callsEndedOkMocKey);
					entity.setCallsEndedOkMOCPrecise(value);
				}
				if (preciseCallCount.containsKey(callsEndedMtcKey)) {
					int value = nullToZero(entity.getCallsEndedMTCPrecise());
					value += preciseCallCount.get(callsEndedMtcKey);
					entity.setCallsEndedMTCPrecise(value);
				}
				if (preciseCallCount.containsKey(callsEndedOkMtcKey)) {
					int value = nullToZero(entity.getCallsEndedOkMTCPrecise());
					value += preciseCallCount.get(callsEndedOkMtcKey);
					entity.setCallsEndedOkMTCPrecise(value);
				}
				if (preciseCallCount.containsKey(callsSetupTimeKey)) {
					int value = nullToZero(entity.getTotalCallSetupPrecise());
					value += preciseCallCount.get(callsSetupTimeKey);
					entity.setTotalCallSetupPrecise(value);
				}
			}

			locationSummaries.cache(entity);
		}

		// Clearing after the merge makes the next flush add only counts gathered since this one.
		locatedEventCounts.clear();
		preciseLocatedEventCounts.clear();
		userEventCounts.clear();
		preciseUserEventCounts.clear();
		callCounts.clear();
		preciseCallCounts.clear();
	}

	/**
	 * Adds one interval's signal and traffic to the location summaries at three grid sizes. It
	 * skips when there are no coordinates, the provider is none, or the accuracy exceeds 200. It
	 * also needs at least one signal reading, a session, and non-null maxRtt and minBw in the
	 * stable profile. Rows use the same day/m/n/grid/x/y/part key layout as countLocatedEvent, so
	 * both feed one row when the fields agree.
	 */
	protected final void recordLocationSummary(Repository<LogLocationSummary> locationSummaries, long ts) {
		NetworkStats2.LocationInfo loc = core.bufferStore.stableBucket.location;
		if (loc == null || loc.latitude == null || loc.longitude == null)
			return;
		if (loc.provider == LocationTypes.LocationProvider.none)
			return;
        if (loc.accuracy > 200.0)
            return;

		// technology is the generation of the stable profile's uploadLimitType and only serves the
		// Wifi and None tests below.
		DataTechnology.NetworkGeneration technology = DataTechnology.NetworkGeneration.fromDataTechnology(core.bufferStore.stableBucket.stable.uploadLimitType);
		NetworkType ratInfo = core.bufferStore.stableBucket.stable.radioTechnology;
		if ((core.bufferStore.stableBucket.signal2gDbm != null || core.bufferStore.stableBucket.signal3gDbm != null || core.bufferStore.stableBucket.lteRsrp != null)
				&& session != null && core.bufferStore.stableBucket.stable.maxRtt != null && core.bufferStore.stableBucket.stable.minBw != null) {

			core.persistenceStore.sessions.cacheById(session, this.session);
			int part = session.getPartCount();
			long dw = core.bufferStore.stableBucket.rxTotal;
			long up = core.bufferStore.stableBucket.txTotal;
			// Without a current client the threshold stays at Integer.MAX_VALUE, so no interval
			// counts as activity.
			int greenThreshold = Integer.MAX_VALUE;
			Client client = core.persistence.clientRegistry.getCurrentClient();
			if (client != null) {
				Config config = core.persistence.configCache.getConfig(client.getInstallId());
				// The config's IP download threshold divided by 8 with integer division; for
				// example, 800 gives 100.
				greenThreshold = config.getActivityIpDownloadThreshold().intValue() / 8;
			}

			GeoPoint point = new GeoPoint(loc.latitude, loc.longitude);
			int x = point.latitudeE6;
			int y = point.longitudeE6;

			String day = core.eventServices.dayFormat.format(new Date(System.currentTimeMillis()));
			int[] mults = { 1000, 8000, 64000 };
			for (int i = 0; i < mults.length; i++) {
				int mult = mults[i];
				// Uses the same round-down snapping as countLocatedEvent.
				int roundX = x >= 0 ? x : x - mult + 1;
				int roundY = y >= 0 ? y : y - mult + 1;

				roundX = roundX / mult * mult;
				roundY = roundY / mult * mult;

				String m = core.bufferStore.stableBucket.stable.maxRtt + "";
				String n = core.bufferStore.stableBucket.stable.minBw + "";

				// Formatting with a single %s returns the already built string unchanged.
				String key = String.format("%s", day + "/" + m + "/" + n + "/" + mult + "/" + roundX + "/" + roundY + "/" + part);
				LogLocationSummary entity = locationSummaries.findById(key);
				if (entity == null) {
					entity = locationSummaries.createEntity();
					entity.setKey(key);
					entity.setPart(part);
				}

				// Only one technology is summed per interval, checked in the order 2G, 3G, LTE.
				if (core.bufferStore.stableBucket.signal2gDbm != null) {
					long rxLev = core.bufferStore.stableBucket.signal2gDbm.intValue();
					// Clamping to -120..-37 and negating gives a table index from 37 to 120. For
					// example, -130 becomes index 120 and -30 becomes index 37.
					rxLev = rxLev > -37 ? -37 : rxLev;
					rxLev = rxLev < -120 ? -120 : rxLev;
					rxLev = -rxLev;
					long rxLevLinear = linearPowerTable[(int)(rxLev)];

					int value = nullToZero(entity.getSec2g());
					value++;
					entity.setSec2g(value);
					// The positive dB value and its linear power are added to running totals, next
					// to a seconds counter that grows by one.
					entity.setTotalRxLevDb(rxLev + nullToZeroLong(entity.getTotalRxLevDb()));
					entity.setTotalRxLevLinear(rxLevLinear + nullToZeroLong(entity.getTotalRxLevLinear()));
				} else if (core.bufferStore.stableBucket.signal3gDbm != null) {
					long rscp = core.bufferStore.stableBucket.signal3gDbm.intValue();
					rscp = rscp > -37 ? -37 : rscp;
					rscp = rscp < -120 ? -120 : rscp;
					rscp = -rscp;
					long rscpLinear = linearPowerTable[(int)(rscp)];

					// Ec/Io is summed only in the NxDroidPlus edition when the radio has a
					// reading. Its negation is floored at 0 to index the micro table; for example,
					// -8 uses index 8.
					if (NxCore.mode == NxEdition.NxDroidPlus && core.bufferStore.stableBucket.radio != null && core.bufferStore.stableBucket.radio.ecio != null) {
						Integer ecio = -core.bufferStore.stableBucket.radio.ecio;
						if (ecio < 0)
							ecio = 0;
						int value = nullToZero(entity.getSec3gEcIo());
						value++;
						entity.setSec3gEcIo(value);
						entity.setTotalEcIoLinear(linearPowerTableMicro[ecio] + nullToZeroLong(entity.getTotalEcIoLinear()));
					}

					int value = nullToZero(entity.getSec3g());
					value++;
					entity.setSec3g(value);
					entity.setTotalRscpDb(rscp + nullToZeroLong(entity.getTotalRscpDb()));
					entity.setTotalRscpLinear(rscpLinear + nullToZeroLong(entity.getTotalRscpLinear()));
				} else if (core.bufferStore.stableBucket.lteRsrp != null) {
					long lteRsrp = core.bufferStore.stableBucket.lteRsrp.intValue();
					lteRsrp = lteRsrp > -37 ? -37 : lteRsrp;
					lteRsrp = lteRsrp < -120 ? -120 : lteRsrp;
					lteRsrp = -lteRsrp;
					long lteRsrpLinear = linearPowerTable[(int)(lteRsrp)];

					Integer lteRsrq = core.bufferStore.stableBucket.lteRsrq;
					if (lteRsrq != null) {
						// RSRQ follows the Ec/Io scheme: it is negated, floored at 0 and looked up
						// in the micro table.
						Integer lteRsrqFixed = -lteRsrq;
						if (lteRsrqFixed < 0)
							lteRsrqFixed = 0;

						int value = nullToZero(entity.getSec4gRsrq());
						value++;
						entity.setSec4gRsrq(value);
						entity.setTotalRsrqLinear(linearPowerTableMicro[lteRsrqFixed] + nullToZeroLong(entity.getTotalRsrqLinear()));
					}
					int value = nullToZero(entity.getSec4g());
					value++;
					entity.setSec4g(value);
					entity.setTotalRsrpDb(lteRsrp + nullToZeroLong(entity.getTotalRsrpDb()));
					entity.setTotalRsrpLinear(lteRsrpLinear + nullToZeroLong(entity.getTotalRsrpLinear()));
				}

				int value;
				// Traffic is assigned by the profile's radio technology, while the Wifi and None
				// test uses the generation of uploadLimitType. Only intervals with traffic in
				// either direction count.
				if (ratInfo == NetworkType._2g) {
					if (technology != DataTechnology.NetworkGeneration.Wifi && technology != DataTechnology.NetworkGeneration.None
							&& (dw > 0 || up > 0)) {
						value = nullToZero(entity.getSec2gTraffic());
						// The seconds counters grow by ts rather than by one, so ts is taken as
						// the interval length.
						value += ts;
						entity.setSec2gTraffic(value);
						entity.setIpDown2g(nullToZeroLong(entity.getIpDown2g()) + dw);
						entity.setIpUp2g(nullToZeroLong(entity.getIpUp2g()) + up);

						// Example: dw 5000 over ts 10 gives 500, which is above a threshold of
						// 100, so the interval also counts as activity and its downlink bytes are
						// added.
						if (((double) dw / (double) ts) > greenThreshold) {
							value = nullToZero(entity.getSec2gTrafficActivity());
							value += ts;
							entity.setSec2gTrafficActivity(value);
							entity.setTotal2gTrafficDownActivity(nullToZeroLong(entity.getTotal2gTrafficDownActivity()) + dw);
						}
					}
				} else if (ratInfo == NetworkType._3g) {
					if (technology != DataTechnology.NetworkGeneration.Wifi && technology != DataTechnology.NetworkGeneration.None
							&& (dw > 0 || up > 0)) {
						value = nullToZero(entity.getSec3gTraffic());
						value += ts;
						entity.setSec3gTraffic(value);
						entity.setIpDown3g(nullToZeroLong(entity.getIpDown3g()) + dw);
						entity.setIpUp3g(nullToZeroLong(entity.getIpUp3g()) + up);

						if (((double) dw / (double) ts) > greenThreshold) {
							value = nullToZero(entity.getSec3gTrafficActivity());
							value += ts;
							entity.setSec3gTrafficActivity(value);
							entity.setTotal3gTrafficDownActivity(nullToZeroLong(entity.getTotal3gTrafficDownActivity()) + dw);
						}
					}
				} else if (ratInfo == NetworkType._4g) {
					if (technology != DataTechnology.NetworkGeneration.Wifi && technology != DataTechnology.NetworkGeneration.None
							&& (dw > 0 || up > 0)) {
						value = nullToZero(entity.getSec4gTraffic());
						value += ts;
						entity.setSec4gTraffic(value);
						entity.setIpDown4g(nullToZeroLong(entity.getIpDown4g()) + dw);
						entity.setIpUp4g(nullToZeroLong(entity.getIpUp4g()) + up);

						if (((double) dw / (double) ts) > greenThreshold) {
							value = nullToZero(entity.getSec4gTrafficActivity());
							value += ts;
							entity.setSec4gTrafficActivity(value);
							entity.setTotal4gTrafficDownActivity(nullToZeroLong(entity.getTotal4gTrafficDownActivity()) + dw);
						}
					}
				}

				locationSummaries.cache(entity);
			}
		}
	}

	/**
	 * Runs only when the radio's downlink technology is HspaDC. It writes a gap row with only time
	 * and session when secsDelta is positive, then calls recordRadioExtended for both carriers
	 * with lastSessionSecs as the delta.
	 */
	protected final void recordHspaDcExtended(Repository<LogRadioExtended> radioExtendedRes, long secsElapsed, long lastSessionSecs, long secsDelta) {
		if (core.bufferStore.stableBucket.radio != null && DataTechnology.HspaDC.equals(core.bufferStore.stableBucket.radio.dataTechDownlink)) {
			if (secsDelta > 0) {
				LogRadioExtended radioExtendedEntity = radioExtendedRes.createEntity();
				radioExtendedEntity.setSecsElapsed((int) (secsElapsed - lastSessionSecs));
				radioExtendedEntity.setSecsDelta((int) (secsDelta));
				radioExtendedEntity.setSessionId(session.getSessionId());

				radioExtendedRes.cache(radioExtendedEntity);
				radioExtendedRes.discard(radioExtendedEntity);
			}

			recordRadioExtended(radioExtendedRes, secsElapsed, lastSessionSecs);
		}
	}

	/**
	 * Keeps one OS row per session. The descriptive fields are filled only when the row is first
	 * created. The storage figures are refreshed on every call and stored as kb times 1000.
	 */
	protected final void recordOs(Repository<LogOs> oses, Session session) {
		LogOs os = oses.createEntity();
		os.setSessionId(session.getSessionId());
		LogOs existingOs = oses.findById(os);
		// The probe entity, holding only the session id, serves the lookup and is then discarded,
		// so only the found or newly created row is cached.
		oses.discard(os);
		if (existingOs == null) {
			existingOs = oses.createEntity();
			existingOs.setSessionId(session.getSessionId());
			existingOs.setName(core.bufferStore.deviceInfo.osName);
			existingOs.setVersion(core.bufferStore.deviceInfo.osVersion);
			existingOs.setKernelVersion(core.bufferStore.deviceInfo.kernelVersion);
			existingOs.setBuildNumber(core.bufferStore.deviceInfo.buildNumber);
			existingOs.setDefaultWebBrowser(core.bufferStore.deviceInfo.defaultWebBrowser);
		}

		// refresh runs before the reads, so availableKb and totalKb reflect this call.
		core.eventServices.storageMonitor.refresh();
		existingOs.setFreeIntStorage(core.eventServices.storageMonitor.availableKb * 1000);
		existingOs.setTotalIntStorage(core.eventServices.storageMonitor.totalKb * 1000);
        // Passive sessions keep whatever battery values the row already has.
        if (session.getSessionTrigger() != JobTrigger.Passive) {
			existingOs.setAcPower(core.eventServices.batteryMonitor.isPlugged() ? 1 : 0);
			existingOs.setBatteryLevel(core.eventServices.batteryMonitor.getBatteryLevel());
        }
        oses.cache(existingOs);
		oses.discard(existingOs);
	}

	/**
	 * Writes one row per cell identity in the bucket's radio, and nothing when radio is null.
	 * Example key: secsElapsed 5 and cellId 123 give 5000123, so two cells with the same id in the
	 * same second share a key.
	 */
	protected final void recordL3Info(Repository<LogL3Info> radioInfoRep, long secsElapsed) {
		if (core.bufferStore.stableBucket.radio == null)
			return;

		List<CellIdentity> cellInfos = core.bufferStore.stableBucket.radio.cellIdentities;
		int sessionId = session.getSessionId();
		for (CellIdentity cellInfo : cellInfos) {
			LogL3Info radioInfo = radioInfoRep.createEntity();
			radioInfo.setKey(1000000 * secsElapsed + cellInfo.cellId);
			radioInfo.setSecsElapsed((int) secsElapsed);
			radioInfo.setSessionId(sessionId);
			radioInfo.setMessageTimestamp(cellInfo.areaCode);
			radioInfo.setInfoKey(cellInfo.operatorName);
			radioInfo.setInfoValue(cellInfo.networkCode);

			radioInfoRep.cache(radioInfo);
			radioInfoRep.discard(radioInfo);
		}
	}

	/**
	 * Starts from the stable-profile and bucket signals, as recordRadioBasic does but without the
	 * data technology. The detailed radio fields are read only when systemRadio is present. Debug
	 * builds then add the per-PSC and system values, and a non-null radio adds its data technology
	 * masks plus the GSM, HSDPA, E-DCH and LTE scheduling readings.
	 */
	protected final void recordRadioFull(Repository<LogRadio> repos, long secsElapsed, long secsDelta) {
		LogRadio radio = repos.createEntity();
		radio.setSecsElapsed((int) secsElapsed);
		radio.setSecsDelta((int) secsDelta);
		radio.setSessionId(session.getSessionId());

		radio.setPsc(core.bufferStore.stableBucket.stable.psc);
		radio.setRxLev(core.bufferStore.stableBucket.signal2gDbm);
		radio.setRscp(core.bufferStore.stableBucket.signal3gDbm);
		radio.setLteRsrp(core.bufferStore.stableBucket.lteRsrp);
		radio.setLteRsrq(core.bufferStore.stableBucket.lteRsrq);

		if (core.bufferStore.stableBucket.systemRadio == null) {
			radio.setPsc(core.bufferStore.stableBucket.stable.psc);
			radio.setRxLev(core.bufferStore.stableBucket.signal2gDbm);
			radio.setRscp(core.bufferStore.stableBucket.signal3gDbm);
			radio.setLteRsrp(core.bufferStore.stableBucket.lteRsrp);
			radio.setLteRsrq(core.bufferStore.stableBucket.lteRsrq);
		}else {
            if (NxConfig.IsDebugBuild) {
				if (core.bufferStore.stableBucket.radio != null) {
					radio.setPsc4110(core.bufferStore.stableBucket.radio.psc4110);
					radio.setPsc410X(core.bufferStore.stableBucket.radio.psc410X);
					radio.setPsc410A(core.bufferStore.stableBucket.radio.psc410A);
					radio.setPsc410B(core.bufferStore.stableBucket.radio.psc410B);
					radio.setPsc564(core.bufferStore.stableBucket.radio.psc564);
				}

				if (core.bufferStore.stableBucket.systemRadio != null) {
					radio.setPscTmp(core.bufferStore.stableBucket.systemRadio.psc);
					radio.setRxLevTmp(core.bufferStore.stableBucket.systemRadio.rxLev);
					radio.setRscpTmp(core.bufferStore.stableBucket.systemRadio.rscp);
					radio.setLteRsrpTmp(core.bufferStore.stableBucket.systemRadio.lteRsrp);
					radio.setLteRsrqTmp(core.bufferStore.stableBucket.systemRadio.lteRsrq);
				}
            }
            // These setters run after the bucket values above, so the radio's PSC, RxLev, RSCP and
            // LTE readings replace them, nulls included.
            if (core.bufferStore.stableBucket.radio != null) {
                radio.setDataTechnologyDownlink(DataTechnology.toMask(core.bufferStore.stableBucket.radio.dataTechDownlink));
                radio.setDataTechnologyUplink(DataTechnology.toMask(core.bufferStore.stableBucket.radio.dataTechUplink));
                radio.setBcch(core.bufferStore.stableBucket.radio.bcch);
                radio.setBsic(core.bufferStore.stableBucket.radio.bsic);
                radio.setRxLev(core.bufferStore.stableBucket.radio.rxLev);
                radio.setRxQual(core.bufferStore.stableBucket.radio.rxQual);
                radio.setUarfcn(core.bufferStore.stableBucket.radio.uarfcn);
                radio.setPsc(core.bufferStore.stableBucket.radio.psc);
                radio.setRssi(core.bufferStore.stableBucket.radio.rssi);
                radio.setTxPower(core.bufferStore.stableBucket.radio.txPower);
                radio.setEcio(core.bufferStore.stableBucket.radio.ecio);
                radio.setRscp(core.bufferStore.stableBucket.radio.rscp);
                radio.setNumberOfCells(core.bufferStore.stableBucket.radio.numberOfCells);
                radio.setCqi(core.bufferStore.stableBucket.radio.cqi);
                radio.setHsDschQam16Packets(core.bufferStore.stableBucket.radio.hsDschQam16Packets);
                radio.setHsDschQam64Packets(core.bufferStore.stableBucket.radio.hsDschQam64Packets);
                radio.setHsDschQpskPackets(core.bufferStore.stableBucket.radio.hsDschQpskPackets);
                radio.setHsDschUplinkTotal(core.bufferStore.stableBucket.radio.hsDschUplinkTotal);
                radio.setHsDschSchedPackets(core.bufferStore.stableBucket.radio.hsDschSchedPackets);
                radio.setHsDschNackPackets(core.bufferStore.stableBucket.radio.hsDschNackPackets);
                radio.setHsDschTraffic(core.bufferStore.stableBucket.radio.hsDschTraffic);
                radio.setNumberOfCodes(core.bufferStore.stableBucket.radio.numberOfCodes);

                radio.setEDchTraffic(core.bufferStore.stableBucket.radio.eDchTraffic);
                radio.setEDchPackets(core.bufferStore.stableBucket.radio.eDchPackets);
                radio.setServingGrantInitial(core.bufferStore.stableBucket.radio.servingGrantInitial);
                radio.setServingGrant(core.bufferStore.stableBucket.radio.servingGrant);
                radio.setHappyPackets(core.bufferStore.stableBucket.radio.happyPackets);

                radio.setLtePhysCellId(core.bufferStore.stableBucket.radio.ltePhysCellId);
                radio.setLteEarfcn(core.bufferStore.stableBucket.radio.lteEarfcn);
                radio.setLteRsrp(core.bufferStore.stableBucket.radio.lteRsrp);
                radio.setLteRsrq(core.bufferStore.stableBucket.radio.lteRsrq);
                radio.setLteRssi(core.bufferStore.stableBucket.radio.lteRssi);
                radio.setLteTxPower(core.bufferStore.stableBucket.radio.lteTxPower);
                radio.setLtePuschSchedPackets(core.bufferStore.stableBucket.radio.ltePuschSchedPackets);
                radio.setLtePuschRbs(core.bufferStore.stableBucket.radio.ltePuschRbs);
                radio.setLtePuschTraffic(core.bufferStore.stableBucket.radio.ltePuschTraffic);
                radio.setLtePuschQam64Packets(core.bufferStore.stableBucket.radio.ltePuschQam64Packets);
                radio.setLtePusch16QamPackets(core.bufferStore.stableBucket.radio.ltePusch16QamPackets);
                radio.setLtePuschQpskPackets(core.bufferStore.stableBucket.radio.ltePuschQpskPackets);
                radio.setLtePuschBpskPackets(core.bufferStore.stableBucket.radio.ltePuschBpskPackets);
                radio.setLteCqi(core.bufferStore.stableBucket.radio.lteCqi);
                radio.setLtePdschSchedSubFrames(core.bufferStore.stableBucket.radio.ltePdschSchedSubFrames);
                radio.setLtePdschSchedPackets(core.bufferStore.stableBucket.radio.ltePdschSchedPackets);
                radio.setLtePdschQpskPackets(core.bufferStore.stableBucket.radio.ltePdschQpskPackets);
                radio.setLtePdsch16QamPackets(core.bufferStore.stableBucket.radio.ltePdsch16QamPackets);
                radio.setLtePdschQam64Packets(core.bufferStore.stableBucket.radio.ltePdschQam64Packets);
                radio.setLtePdschTraffic(core.bufferStore.stableBucket.radio.ltePdschTraffic);
                radio.setLtePdschNackPackets(core.bufferStore.stableBucket.radio.ltePdschNackPackets);
                radio.setLtePdschRbs(core.bufferStore.stableBucket.radio.ltePdschRbs);
            }
        }

		repos.cache(radio);
		repos.discard(radio);
	}
}
