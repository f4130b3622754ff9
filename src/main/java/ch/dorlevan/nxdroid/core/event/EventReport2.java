/*
 * Builds the text and the field snapshot reported for one event. The constructor reads the current
 * network-stats bucket once and may correct the event's user-present flag. It fills the location,
 * cell, signal, battery and load fields only when the report is active, meaning data is enabled
 * and the user is present. It then calls the overridable addEventFields, through which subclasses
 * append event-specific name=value pairs, and finally appends the event's own details. All
 * parameters end up in one semicolon-separated buffer, which getText returns.
 */
package ch.dorlevan.nxdroid.core.event;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.NxEdition;
import ch.dorlevan.nxdroid.core.model.NetworkType;
import ch.dorlevan.nxdroid.core.model.LocationTypes.LocationProvider;
import ch.dorlevan.nxdroid.core.model.LocationTypes.LocationSource;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.b.NetworkStats2.Bucket;

import java.util.List;

public class EventReport2 {
    protected EventBase event;
    private boolean active;
    public Double accuracyMeters;
    public Integer cellId;
    public Double latitude;
    public Integer lac;
    public Integer mnc;
    public Double altitude;
    public Double longitude;
    public NetworkType dataTech;
    public Long traffic;
    public Boolean acPower;
    public Integer lacCopy;
    public String userId;
    public LocationProvider locationProvider;
    public LocationSource locationSource;
    public Integer cellIdCopy;
    public Integer mcc;
    public Integer gsmSignal;
    public Integer umtsSignal;
    public Integer lteSignal;
    public Integer plmnCode;
    public Integer ramUsage;
    public Integer cpuLoad;
    public String foregroundProcess;
    public Integer batteryLevel;
    /**
     * Semicolon-separated name=value text; semicolons inside an entry are replaced so that the
     * separator stays unambiguous.
     */
    protected StringBuilder textBuffer = new StringBuilder();

    public final EventBase getEvent() {
        return this.event;
    }

    /**
     * Called from inside the constructor after the snapshot fields are filled, so a subclass's own
     * field initializers have not run yet; the flag it receives is the report's active state.
     */
    protected void addEventFields(Bucket nsb, boolean includeRadioInfo) {
    }

    /**
     * Drops the parameter entirely when the report is not active.
     */
    public final void addActiveParam(String paramName, Object value) {
        if (this.active) {
            addParamValue(paramName, value);
        }
    }

    private void appendDetail(String s) {
        // Null and empty entries add nothing, not even a separator.
        if (s != null) {
            if (s.length() != 0) {
                // For example, with "A=1" already in the buffer, appending "B=x;y" gives "A=1;B=x
                // y".
                if (this.textBuffer.length() == 0) {
                    this.textBuffer.append(s.replace(";", " "));
                } else {
                    this.textBuffer.append(";").append(s.replace(";", " "));
                }
            }
        }
    }

    protected final void appendDetails(List<String> details) {
        if (details != null) {
            for (String detail : details) {
                appendDetail(detail);
            }
        }
    }

    public final Boolean isUserPresent() {
        return this.event.userPresent;
    }

    public final void addParam(String paramName, Object value) {
        addParamValue(paramName, value);
    }

    public final void addParamValue(String paramName, Object value) {
        if (paramName != null) {
            if (paramName.length() != 0) {
                // A null value is written as "name=", so the name still appears.
                if (value == null) {
                    value = "";
                }
                appendDetail(paramName + "=" + String.valueOf(value));
            }
        }
    }

    public final boolean isUserPresentSet() {
        return this.event.userPresentSet;
    }

    public final boolean isFlagged() {
        return this.event.flagged;
    }

    public final String getText() {
        return this.textBuffer.toString();
    }

    public EventReport2(EventBase eventInfo, long elapsedSeconds, boolean activeCall) {
        NxCore c = NxCore.getInstance();
        Bucket nsb = c.bufferStore.currentBucket;
        this.event = eventInfo;
        // The event's flag is overwritten with activeCall only when the two differ, the flag was
        // never set explicitly, and at most one second has elapsed. For example, userPresent false
        // with activeCall true and elapsedSeconds 0 flips the flag to true, while elapsedSeconds 2
        // keeps it false.
        if (!(activeCall == eventInfo.userPresent
                || eventInfo.userPresentSet
                || elapsedSeconds > 1)) {
            // setUserPresent also marks the flag as set, so a later report on the same event skips
            // this correction.
            eventInfo.setUserPresent(activeCall);
            // A failure while logging is ignored, so the report is still built.
            try {
                c.appContext.logger.log("Correct user_activity parameter. User present: " + eventInfo.userPresent + ". Event: " + eventInfo.toString());
            } catch (Exception ignored) {
            }
        }
        // This value governs every bucket-derived field below and every addActiveParam call.
        this.active = eventInfo.dataEnabled && eventInfo.userPresent;

        if (this.active) {
            // Without a location in the bucket, the position fields are explicitly reset to null.
            if (nsb.location != null) {
                this.latitude = nsb.location.latitude;
                this.longitude = nsb.location.longitude;
                this.altitude = nsb.location.altitude;
                this.locationProvider = nsb.location.provider;
                this.locationSource = nsb.location.source;
            } else {
                this.locationSource = null;
                this.locationProvider = null;
                this.latitude = null;
                this.longitude = null;
                this.altitude = null;
            }
            this.mcc = nsb.stable.maxRtt;
            this.mnc = nsb.stable.minBw;
            this.cellId = nsb.stable.cellId;
            this.lac = nsb.stable.lac;
        }
        // The user id is filled whatever the active state, and is null when there is no current
        // client.
        Client client = c.persistence.clientRegistry.getCurrentClient();
        String uid = null;
        if (client != null) {
            uid = client.getUserId();
        }
        this.userId = uid;

        if (this.active) {
            if (nsb.stable.radioTechnology != null) {
                this.dataTech = nsb.stable.radioTechnology;
            }
            this.lacCopy = nsb.stable.lac;
            this.cellIdCopy = nsb.stable.cellId;

            if (this.active) {
                NetworkType rat = nsb.stable.radioTechnology;
                // Each level is kept only when the bucket's technology is that generation, so at
                // most one of gsmSignal, umtsSignal and lteSignal is non-null. For example, a 3G
                // bucket that holds both 2G and 3G levels keeps only umtsSignal.
                Integer gsmSignalLevel = null;
                if (!(nsb.signal2gDbm == null || rat != NetworkType._2g || nsb.signal2gDbm == null)) {
                    gsmSignalLevel = nsb.signal2gDbm;
                }
                this.gsmSignal = gsmSignalLevel;
                Integer umtsSignalLevel = null;
                if (!(nsb.signal3gDbm == null || rat != NetworkType._3g || nsb.signal3gDbm == null)) {
                    umtsSignalLevel = nsb.signal3gDbm;
                }
                this.umtsSignal = umtsSignalLevel;
                Integer lteSignalLevel = null;
                if (!(nsb.lteRsrp == null || rat != NetworkType._4g || nsb.lteRsrp == null)) {
                    lteSignalLevel = nsb.lteRsrp;
                }
                this.lteSignal = lteSignalLevel;
            }
            this.plmnCode = null;
            // The PLMN code is filled only in the NxDroidPlus edition and only when network info
            // is present.
            if (NxCore.mode == NxEdition.NxDroidPlus && nsb.networkInfo != null) {
                this.plmnCode = nsb.networkInfo.plmnCode;
            }
            this.traffic = nsb.txTotal;
            // Battery readings come from the monitor at this moment, not from the bucket.
            this.batteryLevel = c.eventServices.batteryMonitor.getBatteryLevel();
            this.acPower = c.eventServices.batteryMonitor.isPlugged();
            this.ramUsage = nsb.ramUsage;
            this.cpuLoad = nsb.cpuLoad;
            this.foregroundProcess = nsb.foregroundProcess;
            if (nsb.location != null) {
                this.accuracyMeters = nsb.location.accuracy;
            }
        }
        // Subclass fields come before the event's own details in the text.
        addEventFields(nsb, this.active);
        appendDetails(eventInfo.details);
    }
}
