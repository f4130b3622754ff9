/*
 * Collects network, radio, traffic and device measurements into time buckets. Setters write into
 * currentBucket, and recordSample closes it: switchBucket turns its queued events into timed data
 * and opens a new bucket, reused from a pool where possible. Slowly changing settings live in a
 * Profile that the new bucket shares with the closed one until a setter changes a value, which
 * first makes a private copy through copyOnWrite. The getters fall back to the closed bucket's
 * profile when the current value is null. Rolling values go into History, whose fixed-length rings
 * and two-slot activity windows outlive buckets; recordDownload and recordBoth feed the windows,
 * and the pop and drain methods read them out. Every public method of the outer class is
 * synchronized on the instance.
 */
package ch.dorlevan.nxdroid.core.b;

import android.location.Location;
import android.os.Build;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.pcap.PcapStatistics;
import ch.dorlevan.nxdroid.core.service.signal.DiagRadioInfo;
import ch.dorlevan.nxdroid.core.event.CallEvent;
import ch.dorlevan.nxdroid.core.event.CallEventData;
import ch.dorlevan.nxdroid.core.event.DataSessionEventData;
import ch.dorlevan.nxdroid.core.event.FeedbackEvent;
import ch.dorlevan.nxdroid.core.event.GeneralEvent;
import ch.dorlevan.nxdroid.core.event.LocationEventData;
import ch.dorlevan.nxdroid.core.event.NetworkEvent;
import ch.dorlevan.nxdroid.core.event.NetworkEventData;
import ch.dorlevan.nxdroid.core.event.OperatorEventData;
import ch.dorlevan.nxdroid.core.event.PdpEvent;
import ch.dorlevan.nxdroid.core.event.ServiceEvent;
import ch.dorlevan.nxdroid.core.event.SimpleEventData;
import ch.dorlevan.nxdroid.core.model.ConnectivityType;
import ch.dorlevan.nxdroid.core.model.DataTechnology;
import ch.dorlevan.nxdroid.core.model.NetworkType;
import ch.dorlevan.nxdroid.core.model.SimState;
import ch.dorlevan.nxdroid.core.model.LocationTypes.LocationProvider;
import ch.dorlevan.nxdroid.core.model.LocationTypes.LocationSource;
import ch.dorlevan.nxdroid.core.network.info.data.NetworkInfo2;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.nxdroid.core.util.SlidingWindowAverage;
import ch.dorlevan.util.ObjectPool;

import java.util.LinkedList;
import java.util.List;

/**
 * Writes to currentBucket happen under the instance lock. stableBucket and history are volatile,
 * so a thread reading them without the lock sees the latest reference.
 */
public final class NetworkStats2 {

    /**
     * The open bucket that every bucket setter writes into. switchBucket replaces it, so a caller
     * still holding the old reference is looking at the closed bucket, not the new one.
     */
    public Bucket currentBucket;
    /**
     * The most recently closed bucket. The getters fall back to its profile and hasOverrides reads
     * it. switchBucket fills its timed event lists.
     */
    public volatile Bucket stableBucket;
    public volatile History history;
    /**
     * What the device is: filled by the setters below and from Build.
     */
    public final DeviceInfo deviceInfo = new DeviceInfo();
    /**
     * Last non-null network id passed to setNetworkId. A change to a different non-null id clears
     * the cached user id.
     */
    private String lastClientId;
    /**
     * True while currentBucket.stable is still the object shared with the closed bucket.
     * switchBucket sets it; copyOnWrite clears it once it has made the private copy.
     */
    private boolean copyPending = true;
    /**
     * Capacity given to the bucket pool.
     */
    private final int maxBuckets = 10;
    /**
     * Running averages fed by recordDownload and recordUpload. The value addSample returns becomes
     * the bucket's kbps field for that period.
     */
    private SlidingWindowAverage downloadRate = new SlidingWindowAverage();
    private SlidingWindowAverage uploadRate = new SlidingWindowAverage();
    private NxCore services = NxCore.getInstance();
    /**
     * Buckets handed back through releaseBucket wait here. switchBucket pops one, resets it and
     * reuses it, and allocates a new Bucket when the pool yields null.
     */
    private ObjectPool<Bucket> bucketPool = new ObjectPool<Bucket>(maxBuckets);

    /**
     * Values received while the profile's usesDefaults flag is on. The radio setters write here
     * instead of into the profile or the bucket's signal fields, and getLac and getCellId read
     * from here in that mode. switchBucket creates a fresh instance for each bucket only in that
     * mode, so those setters depend on it being present.
     */
    public static final class Overrides {
        public Integer overrideCellId;
        public Integer overrideLac;
        public Integer overridePsc;

        public DataTechnology overrideUploadLimit;
        public DataTechnology overrideDownloadLimit;
        public NetworkType overrideRadioTechnology;
        public Integer overrideSignal2gDbm;
        public Integer overrideSignal3gDbm;
        public Integer overrideLteRsrp;
        public Integer overrideLteRsrq;
        public Integer overrideLteRssnr;
        public Integer overrideLteCqi;
        public Integer overrideLteDbm;
    }

    /**
     * The slowly changing settings of a bucket. One instance is shared by consecutive buckets
     * until a setter that calls copyOnWrite changes a value. Because the copy is made first, the
     * profile of a closed bucket is left as it was recorded.
     */
    public static final class Profile {
        public String operatorName;

        public Integer maxRtt;
        public Integer minBw;
        public Integer lac;
        public Integer cellId;
        public Integer psc;
        public Integer timeoutMs;
        public Integer retryCount;
        public Integer sampleSize;
        public Integer warmupCount;
        public Integer cooldownMs;
        public Integer reportIntervalMs;
        public DataTechnology uploadLimitType;
        public DataTechnology downloadLimitType;
        public NetworkType radioTechnology;
        /**
         * When true, isOverridden reports true and switchBucket gives each new bucket an Overrides
         * object. It is package-private and is carried over by copyInto.
         */
        boolean usesDefaults = false;
        public String simOperatorName;
        public Integer simMcc;
        public Integer simMnc;
        public String tag;
        public SimState bucketType;
        /**
         * setNetworkType writes this directly, without copyOnWrite, so while the profile is still
         * shared the value also lands in the closed bucket's profile. The private copy that
         * copyOnWrite makes starts with it null until setNetworkType runs again.
         */
        public ConnectivityType networkType;
        public int version;

        public Long startTime;
        public Long endTime;

        /**
         * Returns a fresh profile filled by copyInto. Strings and boxed numbers are shared by
         * reference, which is harmless because they are immutable.
         */
        public final Profile copy() {
            Profile p = new Profile();
            copyInto(p);
            return p;
        }

        // networkType is intentionally not copied
        public final void copyInto(Profile to) {
            to.operatorName = this.operatorName;

            to.maxRtt = this.maxRtt;
            to.minBw = this.minBw;
            to.lac = this.lac;
            to.cellId = this.cellId;
            to.psc = this.psc;
            to.timeoutMs = this.timeoutMs;
            to.retryCount = this.retryCount;
            to.sampleSize = this.sampleSize;
            to.warmupCount = this.warmupCount;
            to.cooldownMs = this.cooldownMs;
            to.reportIntervalMs = this.reportIntervalMs;
            to.uploadLimitType = this.uploadLimitType;
            to.downloadLimitType = this.downloadLimitType;
            to.radioTechnology = this.radioTechnology;
            to.usesDefaults = this.usesDefaults;
            to.simOperatorName = this.simOperatorName;
            to.simMcc = this.simMcc;
            to.simMnc = this.simMnc;
            to.tag = this.tag;
            to.bucketType = this.bucketType;
            to.version = this.version;

            to.startTime = this.startTime;
            to.endTime = this.endTime;
        }

        /**
         * Only operatorName, maxRtt, minBw, lac, cellId, the two limit types and radioTechnology take part
         * in the match.
         */
        public final boolean matchesSettings(Profile other) {
            // Two null names match, and one null name never matches. In that case the fallback
            // expression is true only when both are null.
            boolean nameMatch = (this.operatorName != null && other.operatorName != null)
                    ? this.operatorName.equals(other.operatorName)
                    : ((this.operatorName == null && other.operatorName == null) || (this.operatorName != null && other.operatorName != null));

            // A name mismatch ends the comparison before any other field is checked.
            if (!nameMatch)
                return false;

            // The numeric fields go through valuesEqual, so null equals null and null never equals
            // a number; for example, lac 100 against a null lac fails.
            if (!valuesEqual(this.maxRtt, other.maxRtt)
                    || !valuesEqual(this.minBw, other.minBw)
                    || !valuesEqual(this.lac, other.lac)
                    || !valuesEqual(this.cellId, other.cellId))
                return false;

            // For each limit type, the non-null side decides through its isEquivalentTo, which may
            // receive null. When both sides are null, neither branch fires and the check passes.
            if (this.uploadLimitType != null && !this.uploadLimitType.isEquivalentTo(other.uploadLimitType)) {
                return false;
            } else if (this.uploadLimitType == null && other.uploadLimitType != null && !other.uploadLimitType.isEquivalentTo(this.uploadLimitType)) {
                return false;
            }

            if (this.downloadLimitType != null && !this.downloadLimitType.isEquivalentTo(other.downloadLimitType)) {
                return false;
            } else if (this.downloadLimitType == null && other.downloadLimitType != null && !other.downloadLimitType.isEquivalentTo(this.downloadLimitType)) {
                return false;
            }

            // Compared by reference identity, so two nulls match.
            return this.radioTechnology == other.radioTechnology;
        }
    }

    /**
     * A location snapshot in which every field is optional and null means the value was not
     * reported.
     */
    public static final class LocationInfo {
        public Double latitude;
        public Double longitude;
        public Double altitude;
        public Double speed;
        public Double bearing;
        public Double accuracy;
        public Double verticalAccuracy;

        public LocationProvider provider;
        public LocationSource source;

        public LocationInfo() {
        }

        /**
         * Copy constructor. The argument must be non-null because copyFrom reads its fields; the
         * Bucket copy constructor depends on this.
         */
        public LocationInfo(LocationInfo copy) {
            this.copyFrom(copy);
        }

        /**
         * Copies every field, including provider and source, onto this instance. The Double values
         * are immutable, so sharing them is enough.
         */
        public final void copyFrom(LocationInfo toCopy) {
            this.latitude = toCopy.latitude;
            this.longitude = toCopy.longitude;
            this.altitude = toCopy.altitude;
            this.speed = toCopy.speed;
            this.bearing = toCopy.bearing;
            this.accuracy = toCopy.accuracy;
            this.verticalAccuracy = toCopy.verticalAccuracy;

            this.provider = toCopy.provider;
            this.source = toCopy.source;
        }

        /**
         * Builds from an Android Location. With a null location only source is set. Altitude and
         * bearing are filled only when the Location reports them, while speed and accuracy are
         * always taken. verticalAccuracy is never set here and stays null. The provider string is
         * mapped through LocationProvider.fromString.
         */
        public LocationInfo(Location location, LocationSource source) {
            if (location != null) {
                this.latitude = location.getLatitude();
                this.longitude = location.getLongitude();
                if (location.hasAltitude()) {
                    this.altitude = location.getAltitude();
                }
                this.speed = (double) location.getSpeed();
                if (location.hasBearing()) {
                    this.bearing = (double) location.getBearing();
                }
                this.accuracy = (double) location.getAccuracy();
                this.provider = LocationProvider.fromString(location.getProvider());
            }
            this.source = source;
        }
    }

    /**
     * Everything measured during one period. A released bucket may come back from the pool as the
     * next open bucket, with its fields reset, so a holder must not keep reading it after
     * releaseBucket.
     */
    public static final class Bucket {
        public long time = 0;
        public boolean connected = false;
        public boolean roaming = false;
        public boolean metered = false;

        public boolean active = false;
        public Overrides overrides = null;
        public NetworkInfo2 networkInfo = null;
        public LocationInfo location = null;
        public int uploadBps = 0;
        public int downloadBps = 0;
        public int signalStrength = 0;
        public int cellId = 0;
        public int lac = 0;
        public int accessState = 0;
        public long rxTotal = 0;
        public long txTotal = 0;
        public int successCount = 0;
        public int failureCount = 0;
        public long rxPeak = 0;

        public long txPeak = 0;
        public long rxAverage = 0;
        public long txAverage = 0;
        /** The device's received and sent byte counters at the last system sample. */
        public long rxBytes = 0;
        public long txBytes = 0;
        public Integer downloadKbps = null;
        public Integer uploadKbps = null;
        public boolean tracked = false;
        public Profile stable;
        public Long bootTime;

        public Integer signal2gDbm;
        public Integer signal3gDbm;
        public Integer avgRtt;
        public Integer lteRsrp;
        public Integer lteRsrq;
        public Integer lteRssnr;
        public Integer lteCqi;
        public Integer lteDbm;
        public Integer cpuLoad;
        public Integer ramUsage;
        public Integer connectMs;
        public String foregroundProcess;
        public String networkId;
        public Long endTime;

        /**
         * Raw events queued by the add methods during the period. At switchBucket each non-null
         * raw list is turned into the public timed list declared after it, one data object per
         * event stamped with the base time. A raw list that stays null leaves its timed list null.
         */
        LinkedList<CallEvent> anchorSamples = null;

        public LinkedList<CallEventData> timedSamples = null;

        LinkedList<PdpEvent> rawEntries = null;

        public LinkedList<DataSessionEventData> timedRawEntries = null;

        LinkedList<FeedbackEvent> cellEntries = null;

        public LinkedList<LocationEventData> timedCells = null;

        LinkedList<GeneralEvent> wifiEntries = null;

        public LinkedList<OperatorEventData> timedWifi = null;

        LinkedList<ServiceEvent> gpsEntries = null;

        public LinkedList<SimpleEventData> timedGps = null;

        LinkedList<NetworkEvent> eventEntries = null;

        public LinkedList<NetworkEventData> timedEvents = null;

        public PcapStatistics extra;
        /**
         * The diag module's radio figures, and the system's own; null while not measured.
         */
        public DiagRadioInfo radio = null;
        public DiagRadioInfo systemRadio = null;

        public Bucket() {
        }

        /**
         * Copy that carries the measured values but starts with no overrides, network info, event
         * lists or extra data. The profile and location are duplicated rather than shared, so
         * copy.stable and copy.location must be non-null. bootTime, networkId, endTime, rxBytes,
         * txBytes, radio and systemRadio are not copied and keep their defaults.
         */
        public Bucket(Bucket copy) {
            this.stable = copy.stable.copy();
            this.time = copy.time;
            this.connected = copy.connected;
            this.roaming = copy.roaming;
            this.metered = copy.metered;
            this.active = copy.active;
            this.signal2gDbm = copy.signal2gDbm;
            this.signal3gDbm = copy.signal3gDbm;
            this.avgRtt = copy.avgRtt;
            this.lteRsrp = copy.lteRsrp;
            this.lteRsrq = copy.lteRsrq;
            this.lteRssnr = copy.lteRssnr;
            this.lteCqi = copy.lteCqi;
            this.lteDbm = copy.lteDbm;
            this.overrides = null;
            this.networkInfo = null;

            this.location = new LocationInfo(copy.location);
            this.uploadBps = copy.uploadBps;
            this.downloadBps = copy.downloadBps;
            this.signalStrength = copy.signalStrength;
            this.cellId = copy.cellId;
            this.lac = copy.lac;
            this.accessState = copy.accessState;
            this.rxTotal = copy.rxTotal;
            this.txTotal = copy.txTotal;
            this.successCount = copy.successCount;
            this.failureCount = copy.failureCount;
            this.rxPeak = copy.rxPeak;
            this.txPeak = copy.txPeak;
            this.rxAverage = copy.rxAverage;
            this.txAverage = copy.txAverage;
            this.downloadKbps = copy.downloadKbps;
            this.uploadKbps = copy.uploadKbps;
            this.tracked = copy.tracked;
            this.cpuLoad = copy.cpuLoad;
            this.ramUsage = copy.ramUsage;
            this.connectMs = copy.connectMs;
            this.foregroundProcess = copy.foregroundProcess;

            this.anchorSamples = null;
            this.timedSamples = null;
            this.rawEntries = null;
            this.timedRawEntries = null;
            this.cellEntries = null;
            this.timedCells = null;
            this.wifiEntries = null;
            this.timedWifi = null;
            this.gpsEntries = null;
            this.timedGps = null;
            this.eventEntries = null;
            this.timedEvents = null;

            this.extra = null;
        }
    }

    /**
     * State that outlives buckets: fixed-length rings of recent values, the two-slot activity
     * windows with their streak counters, and the last known network identity strings.
     * switchBucket never replaces it, so all of this survives every bucket switch.
     */
    public static final class History {

        LinkedList<Integer> signal2gDbmRing = new LinkedList<Integer>();
        LinkedList<Integer> signal3gDbmRing = new LinkedList<Integer>();

        private LinkedList<Integer> avgRttRing = new LinkedList<Integer>();

        LinkedList<Integer> lteRsrpRing = new LinkedList<Integer>();

        /**
         * Hold the bps value from each recordUpload or recordDownload call. The pct rings hold the
         * matching value derived from the averaged kbps, or 0 when that was null.
         */
        LinkedList<Integer> uploadRateRing = new LinkedList<Integer>();
        LinkedList<Integer> downloadRateRing = new LinkedList<Integer>();

        public LinkedList<Integer> uploadPctRing = new LinkedList<Integer>();
        public LinkedList<Integer> downloadPctRing = new LinkedList<Integer>();

        public LinkedList<Integer> lossRing = new LinkedList<Integer>();

        public LinkedList<Integer> qualityRing = new LinkedList<Integer>();

        public StringBuilder log = new StringBuilder();

        public long sessionStart;

        /**
         * Fed by setCpuLoad.
         */
        LinkedList<Integer> cpuLoadRing = new LinkedList<Integer>();

        /**
         * Number of valid slots in each two-slot window, from 0 to 2. Slots below the size are
         * valid, and index 0 is the oldest. The update methods shift left when the window is full,
         * the pop methods remove the oldest slot, and the drain methods empty the window.
         */
        int uploadWindowSize = 0;
        int downloadWindowSize = 0;
        public boolean[] uploadWindow = new boolean[2];
        public boolean[] downloadWindow = new boolean[2];
        /**
         * The streak counts consecutive above-threshold periods and stops growing at 2, because
         * from then on the update method takes the branch that does not increment it. The peak
         * streak keeps growing for the whole run, and the drain methods use it to decide whether
         * the run counts.
         */
        int uploadStreak = 0;
        int uploadPeakStreak = 0;
        int downloadStreak = 0;
        int downloadPeakStreak = 0;
        public Boolean metered;
        public String carrier;
        public String ssid;
        public String bssid;
        public String mac;
        public String ipv4;
        public String ipv6;
        public String apn;
        public String gateway;
        public String dnsServer;
        public String proxy;
        public String countryCode;

        {
            // pre-fill the rings so that every removeFirst() has an element to drop
            for (int i = 0; i < 31; i++) {
                // The signal rings and avgRttRing start at -140 and the others at 0. Every later add is
                // paired with removeFirst, so each ring stays at 31 entries and the initial fills
                // are gone after 31 updates.
                signal2gDbmRing.add(-140);
                signal3gDbmRing.add(-140);
                avgRttRing.add(-140);
                lteRsrpRing.add(-140);
                uploadRateRing.add(0);
                downloadRateRing.add(0);
                uploadPctRing.add(0);
                downloadPctRing.add(0);
                lossRing.add(0);
                qualityRing.add(0);
                cpuLoadRing.add(0);
            }
        }
    }

    /**
     * The device the figures come from. The OS fields are read from Build at construction; the
     * others stay null until their setter runs.
     */
    public static final class DeviceInfo {
        public String imei;
        public String manufacturer;
        public String model;
        public String hardwareVersion;
        public String firmwareVersion;
        public String driverVersion;
        public Boolean rooted;
        public Long totalRam;
        public String osName = "Android";
        public String osVersion = Build.VERSION.RELEASE;
        public String androidVersion = Build.VERSION.RELEASE;
        public String kernelVersion = System.getProperty("os.version");
        public String buildNumber = Build.DISPLAY;
        public String defaultWebBrowser;
    }

    /**
     * Seeds a first bucket with an empty profile and location, then rotates it straight into
     * stableBucket. From the start, stableBucket and its profile are non-null, which the getters'
     * fallback reads rely on, and the open bucket begins by sharing that profile and location.
     */
    public NetworkStats2() {
        currentBucket = new Bucket();

        currentBucket.stable = new Profile();
        currentBucket.location = new LocationInfo();
        history = new History();
        this.switchBucket(0, NxCore.coreActive);
    }

    // Closes the current bucket, stamps its queued events and starts a fresh bucket from the pool.
    private synchronized void switchBucket(long baseTime, boolean docked) {
        // The open bucket becomes the closed one. The conversions that follow fill its timed lists
        // from the queued raw events.
        stableBucket = currentBucket;

        if (stableBucket.anchorSamples != null) {
            stableBucket.timedSamples = new LinkedList<>();
            // Call events are stamped with the base time only; the other kinds also receive the
            // docked flag.
            for (CallEvent anchor : stableBucket.anchorSamples) {
                CallEventData evd = new CallEventData(anchor, baseTime);
                stableBucket.timedSamples.add(evd);
            }
        }
        if (stableBucket.rawEntries != null) {
            stableBucket.timedRawEntries = new LinkedList<>();
            for (PdpEvent entry : stableBucket.rawEntries) {
                DataSessionEventData evd = new DataSessionEventData(entry, baseTime, docked);
                stableBucket.timedRawEntries.add(evd);
            }
        }
        if (stableBucket.cellEntries != null) {
            stableBucket.timedCells = new LinkedList<LocationEventData>();
            for (FeedbackEvent cell : stableBucket.cellEntries) {
                LocationEventData evd = new LocationEventData(cell, baseTime, docked);
                stableBucket.timedCells.add(evd);
            }
        }
        if (stableBucket.wifiEntries != null) {
            stableBucket.timedWifi = new LinkedList<OperatorEventData>();
            for (GeneralEvent wifi : stableBucket.wifiEntries) {
                OperatorEventData evd = new OperatorEventData(wifi, baseTime, docked);
                stableBucket.timedWifi.add(evd);
            }
        }
        if (stableBucket.gpsEntries != null) {
            stableBucket.timedGps = new LinkedList<SimpleEventData>();
            for (ServiceEvent gps : stableBucket.gpsEntries) {
                SimpleEventData evd = new SimpleEventData(gps, baseTime, docked);
                stableBucket.timedGps.add(evd);
            }
        }
        if (stableBucket.eventEntries != null) {
            stableBucket.timedEvents = new LinkedList<NetworkEventData>();
            for (NetworkEvent net : stableBucket.eventEntries) {
                NetworkEventData evd = new NetworkEventData(net, baseTime, docked);
                stableBucket.timedEvents.add(evd);
            }
        }

        // Reuse a released bucket if one is available. If the pool returns the very bucket being
        // closed, it is dropped, so the new bucket never aliases stableBucket.
        currentBucket = bucketPool.pop();
        if (currentBucket == stableBucket) {
            currentBucket = null;
        }

        if (currentBucket != null) {
            // Reset the measured values, the radio data and the event lists that an earlier use of
            // this instance may have left, so old figures do not show up in the new period.
            currentBucket.stable = null;
            currentBucket.time = 0;
            currentBucket.connected = false;
            currentBucket.roaming = false;
            currentBucket.metered = false;
            currentBucket.active = false;
            currentBucket.signal2gDbm = null;
            currentBucket.signal3gDbm = null;
            currentBucket.avgRtt = null;
            currentBucket.lteRsrp = null;
            currentBucket.lteRsrq = null;
            currentBucket.lteRssnr = null;
            currentBucket.lteCqi = null;
            currentBucket.lteDbm = null;
            currentBucket.overrides = null;
            currentBucket.networkInfo = null;
            currentBucket.location = null;
            currentBucket.uploadBps = 0;
            currentBucket.downloadBps = 0;
            currentBucket.signalStrength = 0;
            currentBucket.cellId = 0;
            currentBucket.lac = 0;
            currentBucket.rxTotal = 0;
            currentBucket.txTotal = 0;
            currentBucket.successCount = 0;
            currentBucket.failureCount = 0;
            currentBucket.rxPeak = 0;
            currentBucket.txPeak = 0;
            currentBucket.rxAverage = 0;
            currentBucket.txAverage = 0;
            currentBucket.downloadKbps = null;
            currentBucket.uploadKbps = null;
            currentBucket.tracked = false;
            currentBucket.cpuLoad = null;
            currentBucket.ramUsage = null;
            currentBucket.connectMs = null;
            currentBucket.foregroundProcess = null;
            currentBucket.bootTime = null;
            currentBucket.networkId = null;
            currentBucket.endTime = null;
            currentBucket.rxBytes = 0;
            currentBucket.txBytes = 0;
            currentBucket.radio = null;
            currentBucket.systemRadio = null;

            currentBucket.anchorSamples = null;
            currentBucket.timedSamples = null;
            currentBucket.rawEntries = null;
            currentBucket.timedRawEntries = null;
            currentBucket.cellEntries = null;
            currentBucket.timedCells = null;
            currentBucket.wifiEntries = null;
            currentBucket.timedWifi = null;
            currentBucket.gpsEntries = null;
            currentBucket.timedGps = null;
            currentBucket.eventEntries = null;
            currentBucket.timedEvents = null;
            currentBucket.extra = null;
        }

        if (currentBucket == null) {
            currentBucket = new Bucket();
        }

        // The new bucket shares the closed bucket's profile object. copyPending makes the first
        // value-changing setter copy it before writing, so the closed profile stays as recorded.
        // When the closed bucket had no profile, only a log line is written and the new bucket's
        // profile stays null.
        if (stableBucket.stable != null) {
            currentBucket.stable = stableBucket.stable;
        } else {
            services.appContext.logger.log("StableData was null for the last bucket");
        }
        this.copyPending = true;
        // The location reference is shared as well; setLocation replaces it rather than editing
        // it.
        currentBucket.location = stableBucket.location;

        // isOverridden now reads the profile just inherited, so override mode carries over from
        // one bucket to the next together with the profile.
        if (this.isOverridden()) {
            currentBucket.overrides = new Overrides();
        }
    }

    /**
     * Null-safe equality: two nulls are equal, one null never equals a value, and otherwise equals
     * decides. A long argument is boxed to Long, so it equals a stored Long of the same value.
     */
    private static boolean valuesEqual(Object a, Object b) {
        if (a == null && b == null)
            return true;
        else if (a == null || b == null)
            return false;
        else
            return a.equals(b);
    }

    // Records whether the average rate of the last period exceeded the configured mobile threshold.
    private synchronized void updateUploadWindow(long seconds) {
        // Without a current client nothing is recorded, not even a below-threshold period, so the
        // window and the streaks stay as they were.
        Client cl = services.persistence.clientRegistry.getCurrentClient();
        if (cl == null)
            return;
        Config cfg = services.persistence.configCache.getConfig(cl.getInstallId());

        // The threshold applies on mobile only. Elsewhere it stays -1 and every period counts as
        // below. The configured value is divided by 8 (for example, 8000 gives 1000) and compared
        // with rxTotal divided by seconds, which is 0 when seconds is 0 or less.
        int threshold = -1;
        if (services.eventServices.connectivityMonitor.getNetworkType() == ConnectivityType.Mobile) {
            threshold = cfg.getActivityIpUploadThreshold() / 8;
        }

        long average = 0;

        if (seconds > 0)
            average = currentBucket.rxTotal / seconds;

        // While fewer than two periods in a row were high, a high period is appended as true and
        // raises both streaks. A low period first rewrites the last uploadStreak slots to false,
        // which retracts an isolated true, then appends false and resets both streaks. For
        // example, [T] with streak 1 followed by a low period becomes [F, F].
        if (history.uploadStreak < 2) {
            if (threshold > 0 && average > threshold) {
                if (history.uploadWindowSize == 2) {

                    // Appending to a full window drops the oldest slot: slot 1 moves to slot 0 and
                    // the new value goes into slot 1.
                    for (int i = 1; i < 2; i++) {
                        history.uploadWindow[0] = history.uploadWindow[1];
                    }
                    history.uploadWindow[history.uploadWindowSize - 1] = true;
                } else {
                    history.uploadWindow[history.uploadWindowSize] = true;
                    history.uploadWindowSize++;
                }
                history.uploadStreak++;
                history.uploadPeakStreak = history.uploadStreak;
            } else {

                for (int i = 0; i < history.uploadStreak; i++) {
                    history.uploadWindow[history.uploadWindowSize - (i + 1)] = false;
                }

                if (history.uploadWindowSize == 2) {

                    for (int i = 1; i < 2; i++) {
                        history.uploadWindow[i - 1] = history.uploadWindow[i];
                    }
                    history.uploadWindow[history.uploadWindowSize - 1] = false;
                } else {
                    history.uploadWindow[history.uploadWindowSize] = false;
                    history.uploadWindowSize++;
                }
                history.uploadStreak = 0;
                history.uploadPeakStreak = 0;
            }
        } else {
            if (threshold > 0 && average > threshold) {
                if (history.uploadWindowSize == 2) {
                    for (int i = 1; i < 2; i++) {
                        history.uploadWindow[0] = history.uploadWindow[1];
                    }
                    history.uploadWindow[history.uploadWindowSize - 1] = true;
                } else {
                    history.uploadWindow[history.uploadWindowSize] = true;
                    history.uploadWindowSize++;
                }
                history.uploadPeakStreak++;
            } else {
                if (history.uploadWindowSize == 2) {
                    for (int i = 1; i < 2; i++) {
                        history.uploadWindow[i - 1] = history.uploadWindow[i];
                    }
                    history.uploadWindow[history.uploadWindowSize - 1] = false;
                } else {
                    history.uploadWindow[history.uploadWindowSize] = false;
                    history.uploadWindowSize++;
                }
                history.uploadStreak = 0;
            }
        }
    }

    /**
     * Same window logic as updateUploadWindow, applied to the download window, the configured
     * download threshold and txTotal divided by seconds.
     */
    private synchronized void updateDownloadWindow(long seconds) {
        Client cl = services.persistence.clientRegistry.getCurrentClient();
        if (cl == null)
            return;
        Config cfg = services.persistence.configCache.getConfig(cl.getInstallId());

        int threshold = -1;
        if (services.eventServices.connectivityMonitor.getNetworkType() == ConnectivityType.Mobile) {
            threshold = cfg.getActivityIpDownloadThreshold() / 8;
        }
        long average = 0;

        if (seconds > 0)
            average = currentBucket.txTotal / seconds;

        if (history.downloadStreak < 2) {
            if (threshold > 0 && average > threshold) {
                if (history.downloadWindowSize == 2) {
                    for (int i = 1; i < 2; i++) {
                        history.downloadWindow[0] = history.downloadWindow[1];
                    }
                    history.downloadWindow[history.downloadWindowSize - 1] = true;
                } else {
                    history.downloadWindow[history.downloadWindowSize] = true;
                    history.downloadWindowSize++;
                }
                history.downloadStreak++;
                history.downloadPeakStreak = history.downloadStreak;
            } else {

                for (int i = 0; i < history.downloadStreak; i++) {
                    history.downloadWindow[history.downloadWindowSize - (i + 1)] = false;
                }

                if (history.downloadWindowSize == 2) {

                    for (int i = 1; i < 2; i++) {
                        history.downloadWindow[i - 1] = history.downloadWindow[i];
                    }
                    history.downloadWindow[history.downloadWindowSize - 1] = false;
                } else {
                    history.downloadWindow[history.downloadWindowSize] = false;
                    history.downloadWindowSize++;
                }
                history.downloadStreak = 0;
                history.downloadPeakStreak = 0;
            }
        } else {
            if (threshold > 0 && average > threshold) {
                if (history.downloadWindowSize == 2) {

                    for (int i = 1; i < 2; i++) {
                        history.downloadWindow[0] = history.downloadWindow[1];
                    }
                    history.downloadWindow[history.downloadWindowSize - 1] = true;
                } else {
                    history.downloadWindow[history.downloadWindowSize] = true;
                    history.downloadWindowSize++;
                }
                history.downloadPeakStreak++;
            } else {
                if (history.downloadWindowSize == 2) {

                    for (int i = 1; i < 2; i++) {
                        history.downloadWindow[i - 1] = history.downloadWindow[i];
                    }
                    history.downloadWindow[history.downloadWindowSize - 1] = false;
                } else {
                    history.downloadWindow[history.downloadWindowSize] = false;
                    history.downloadWindowSize++;
                }
                history.downloadStreak = 0;
            }
        }
    }

    /**
     * Does nothing unless period is positive. Otherwise it stores bytes as txTotal, feeds the
     * upload average and appends the bps and pct values to the history rings.
     */
    private synchronized void recordUpload(long bytes, long period) {
        if (period > 0) {
            currentBucket.txTotal = bytes;
            long dataThreshold = 0;

            // With a limit type set, a byte count above the table value for that type is taken as
            // out of range: uploadKbps becomes null and the average still receives a sample of 0
            // for this period. Wifi and Unknown can never be exceeded. A type with no case keeps
            // 0, so any positive count exceeds it. Without a limit type every sample is taken.
            if (currentBucket.stable.uploadLimitType != null) {
                DataTechnology tech = currentBucket.stable.uploadLimitType;
                switch (tech) {
                    case Gprs:
                        dataThreshold = 21625;
                        break;
                    case Edge:
                        dataThreshold = 36250;
                        break;
                    case _1xRTT:
                        dataThreshold = 36250;
                        break;
                    case UmtsR99:
                        dataThreshold = 48000;
                        break;
                    case HspaPlus:
                        dataThreshold = 5250000;
                        break;
                    case Hsdpa:
                    case Hsupa:
                        dataThreshold = 1800000;
                        break;
                    case HspaDC:
                        dataThreshold = 5250000;
                        break;
                    case EvDO:
                        dataThreshold = 5250000;
                        break;
                    case Lte:
                        dataThreshold = 22500000;
                        break;
                    case Wifi:
                    case Unknown:
                        dataThreshold = Long.MAX_VALUE;
                        break;
                    default:
                        break;
                }
                if (bytes > dataThreshold) {
                    currentBucket.uploadKbps = null;
                    uploadRate.addSample(currentBucket.stable.radioTechnology, (int) period, 0);
                } else {
                    currentBucket.uploadKbps = uploadRate.addSample(currentBucket.stable.radioTechnology, (int) period, (int) bytes);
                }
            } else {
                // Bytes and period are narrowed to int for the average; narrowing keeps only the
                // low 32 bits.
                currentBucket.uploadKbps = uploadRate.addSample(currentBucket.stable.radioTechnology, (int) period, (int) bytes);
            }

            // Computes bytes * 8 / period in long arithmetic and then narrows it to int; for
            // example, 125000 bytes over a period of 10 gives 100000.
            currentBucket.uploadBps = (int) ((bytes * 8) / (period));

            history.uploadRateRing.removeFirst();
            history.uploadRateRing.add(currentBucket.uploadBps);

            // The averaged kbps times 8 over period, or 0 when the sample was rejected; for
            // example, kbps 500 over a period of 10 gives 400.
            int pct = currentBucket.uploadKbps != null ? ((int) (((currentBucket.uploadKbps * 8) / (period)))) : 0;
            history.uploadPctRing.removeFirst();
            history.uploadPctRing.add(pct);
        }
    }

    /**
     * Download counterpart of recordUpload with its own limit table. It writes rxTotal,
     * downloadKbps, downloadBps and the download rings.
     */
    private synchronized void recordDownload(long bytes, long period) {
        if (period > 0) {
            currentBucket.rxTotal = bytes;
            long dataThreshold = 0;

            if (currentBucket.stable.downloadLimitType != null) {
                DataTechnology tech = currentBucket.stable.downloadLimitType;
                switch (tech) {
                    case Gprs:
                        dataThreshold = 7500;
                        break;
                    case Edge:
                        dataThreshold = 18750;
                        break;
                    case _1xRTT:
                        dataThreshold = 18750;
                        break;
                    case UmtsR99:
                        dataThreshold = 48000;
                        break;
                    case HspaPlus:
                    case Hsdpa:
                    case Hsupa:
                        dataThreshold = 1437500;
                        break;
                    case HspaDC:
                        dataThreshold = 1437500;
                        break;
                    case EvDO:
                        dataThreshold = 1437500;
                        break;
                    case Lte:
                        dataThreshold = 6500000;
                        break;
                    case Wifi:
                    case Unknown:
                        dataThreshold = Long.MAX_VALUE;
                        break;
                    default:
                        break;
                }
                if (bytes > dataThreshold) {
                    currentBucket.downloadKbps = null;
                    downloadRate.addSample(currentBucket.stable.radioTechnology, (int) period, 0);
                } else {
                    currentBucket.downloadKbps = downloadRate.addSample(currentBucket.stable.radioTechnology, (int) period, (int) bytes);
                }
            } else {
                currentBucket.downloadKbps = downloadRate.addSample(currentBucket.stable.radioTechnology, (int) period, (int) bytes);
            }

            currentBucket.downloadBps = (int) ((bytes * 8) / (period));

            history.downloadRateRing.removeFirst();
            history.downloadRateRing.add(currentBucket.downloadBps);

            int pct = currentBucket.downloadKbps != null ? ((int) (((currentBucket.downloadKbps * 8) / (period)))) : 0;
            history.downloadPctRing.removeFirst();
            history.downloadPctRing.add(pct);
        }
        // Runs whether or not period was positive, and reads the rxTotal just written. With a
        // period of 0, rxTotal keeps its previous value and the average is forced to 0, so a
        // below-threshold entry goes into the upload window.
        this.updateUploadWindow(period);
    }

    // The profile is shared with the previous bucket until its first change.
    private synchronized void copyOnWrite() {
        // Copies at most once per bucket, because only switchBucket sets the flag again. The
        // profile setters call this before writing, and all except setVersion do so only when the
        // value actually changes.
        if (this.copyPending) {
            this.copyPending = false;
            currentBucket.stable = currentBucket.stable.copy();
        }
    }

    /**
     * Returns the current profile's maxRtt, or the closed bucket's when the current one is null.
     * Since the new bucket shares the closed profile until a copy is made, the fallback only gives
     * a different answer once a setter has stored null in the copy.
     */
    public final synchronized Integer getMcc() {
        return currentBucket.stable.maxRtt != null ? currentBucket.stable.maxRtt : stableBucket.stable.maxRtt;
    }

    /**
     * Copies the profile even when the value is unchanged, since there is no equality check.
     */
    public final synchronized void setVersion(int newValue) {
        this.copyOnWrite();
        currentBucket.stable.version = newValue;
    }

    /**
     * Accumulates into the open bucket; switchBucket resets both counts to zero for the next
     * bucket.
     */
    public final synchronized void addCounts(int success, int failure) {
        currentBucket.successCount += success;
        currentBucket.failureCount += failure;
    }

    /**
     * Kept in History, so bucket switches do not clear it.
     */
    public final synchronized void setSessionStart(long newValue) {
        history.sessionStart = newValue;
    }

    /**
     * up goes into txPeak and down into rxPeak.
     */
    public final synchronized void setPeaks(long up, long down) {
        currentBucket.txPeak = up;
        currentBucket.rxPeak = down;
    }

    /**
     * Closes the period: the duration is stored on the open bucket, that bucket becomes
     * stableBucket, and then the cache subscriber is notified. A non-positive duration does
     * nothing: no bucket is closed and nothing is published.
     */
    public final synchronized void recordSample(long seconds, long baseTime, boolean docked) {

        if (seconds > 0) {
            currentBucket.time = seconds;

            this.switchBucket(baseTime, docked);
            services.subscribers.cacheSubscriber.publish();
        }
    }

    /**
     * Hands a closed bucket back for reuse. switchBucket will later reset and reopen it, so the
     * caller must drop its reference. If the released bucket is still stableBucket when it is
     * popped, the identity check in switchBucket discards it.
     */
    public final synchronized void releaseBucket(Bucket bucket) {
        bucketPool.push(bucket);
    }

    /**
     * Replaces the reference on the open bucket only; the closed bucket keeps the object it had.
     */
    public final synchronized void setLocation(LocationInfo newValue) {
        currentBucket.location = newValue;
    }

    /**
     * Pattern shared by the override-aware setters. Outside override mode, an unchanged value is
     * ignored and a changed one triggers copyOnWrite before the write. In override mode the value
     * goes to overrides and the profile is left untouched.
     */
    public final synchronized void setRadioTechnology(NetworkType newValue) {
        if (!this.isOverridden()) {
            if (!valuesEqual(currentBucket.stable.radioTechnology, newValue)) {
                this.copyOnWrite();
                currentBucket.stable.radioTechnology = newValue;
            }
        } else {
            currentBucket.overrides.overrideRadioTechnology = newValue;
        }
    }

    /**
     * A null value is ignored, so this method can replace the stored type but never clear it.
     */
    public final synchronized void setNetworkType(ConnectivityType newValue) {
        if (newValue != null)
            currentBucket.stable.networkType = newValue;
    }

    public final synchronized void setUploadLimitType(DataTechnology newValue) {
        if (!this.isOverridden()) {
            if (!valuesEqual(currentBucket.stable.uploadLimitType, newValue)) {
                this.copyOnWrite();
                currentBucket.stable.uploadLimitType = newValue;
            }
        } else {
            currentBucket.overrides.overrideUploadLimit = newValue;
        }
    }

    /**
     * History setters like this one keep the latest value outside any bucket. It survives
     * switchBucket and is replaced only by the next call.
     */
    public final synchronized void setMetered(Boolean newValue) {
        history.metered = newValue;
    }

    /**
     * Stores into the profile's maxRtt, the field that getMcc reads.
     */
    public final synchronized void setMcc(Integer newValue) {
        if (!valuesEqual(currentBucket.stable.maxRtt, newValue)) {
            this.copyOnWrite();
            currentBucket.stable.maxRtt = newValue;
        }
    }

    public final synchronized void setBootTime(Long newValue) {
        currentBucket.bootTime = newValue;
    }

    public final synchronized void setApn(String newValue) {
        history.apn = newValue;
    }

    /**
     * Appends to the open bucket's queue, creating the queue on first use; a null list is ignored.
     * The queue is converted at the next switchBucket.
     */
    public final synchronized void addWifiEntries(LinkedList<GeneralEvent> zs) {
        if (zs != null) {
            if (currentBucket.wifiEntries == null)
                currentBucket.wifiEntries = new LinkedList<GeneralEvent>();
            currentBucket.wifiEntries.addAll(zs);
        }
    }

    /**
     * Same as addWifiEntries but for call events, and it accepts any List.
     */
    public final synchronized void addAnchors(List<CallEvent> zs) {
        if (zs != null) {
            if (currentBucket.anchorSamples == null)
                currentBucket.anchorSamples = new LinkedList<CallEvent>();
            currentBucket.anchorSamples.addAll(zs);
        }
    }

    public final synchronized void setTracked(boolean newValue) {
        currentBucket.tracked = newValue;
    }

    /**
     * Reads minBw with the same fallback to the closed bucket as getMcc.
     */
    public final synchronized Integer getMnc() {
        return currentBucket.stable.minBw != null ? currentBucket.stable.minBw : stableBucket.stable.minBw;
    }

    /**
     * The long is boxed before the comparison, so storing the same value twice does not copy the
     * profile; for example, a stored 5000 and a new 5000 compare equal.
     */
    public final synchronized void setStartTime(long newValue) {
        if (!valuesEqual(currentBucket.stable.startTime, newValue)) {
            this.copyOnWrite();
            currentBucket.stable.startTime = newValue;
        }
    }

    /**
     * Entry point for received bytes. It also brings along the upload window update that
     * recordDownload ends with.
     */
    public final synchronized void recordDownloadBytes(long bytesReceived, long period) {
        this.recordDownload(bytesReceived, period);
    }

    public final synchronized void setDownloadLimitType(DataTechnology newValue) {
        if (!this.isOverridden()) {
            if (!valuesEqual(currentBucket.stable.downloadLimitType, newValue)) {
                this.copyOnWrite();
                currentBucket.stable.downloadLimitType = newValue;
            }
        } else {
            currentBucket.overrides.overrideDownloadLimit = newValue;
        }
    }

    public final synchronized void setMnc(Integer newValue) {
        if (!valuesEqual(currentBucket.stable.minBw, newValue)) {
            this.copyOnWrite();
            currentBucket.stable.minBw = newValue;
        }
    }

    public final synchronized void addGpsEntries(LinkedList<ServiceEvent> gpss) {
        if (gpss != null) {
            if (currentBucket.gpsEntries == null)
                currentBucket.gpsEntries = new LinkedList<ServiceEvent>();
            currentBucket.gpsEntries.addAll(gpss);
        }
    }

    public final synchronized void addRawEntries(List<PdpEvent> zs) {
        if (zs != null) {
            if (currentBucket.rawEntries == null)
                currentBucket.rawEntries = new LinkedList<PdpEvent>();
            currentBucket.rawEntries.addAll(zs);
        }
    }

    /**
     * Writes the bucket's own endTime, which switchBucket clears. setEndTimeValue instead writes
     * the profile's endTime, which carries into the next bucket.
     */
    public final synchronized void setEndTime(Long newValue) {
        currentBucket.endTime = newValue;
    }

    public final synchronized void setBssid(String newValue) {
        history.bssid = newValue;
    }

    /**
     * In override mode this returns the override value with no fallback, so it is null until
     * setLac runs in this bucket. Otherwise it returns the current profile's lac, falling back to
     * the closed bucket's.
     */
    public final synchronized Integer getLac() {
        return !this.isOverridden() ? (currentBucket.stable.lac != null ? currentBucket.stable.lac : stableBucket.stable.lac) : currentBucket.overrides.overrideLac;
    }

    public final synchronized void setEndTimeValue(long newValue) {
        if (!valuesEqual(currentBucket.stable.endTime, newValue)) {
            this.copyOnWrite();
            currentBucket.stable.endTime = newValue;
        }
    }

    /**
     * Records bytes through recordUpload, then updates the download window, which reads the
     * txTotal written there.
     */
    public final synchronized void recordBoth(long bytes, long period) {
        this.recordUpload(bytes, period);
        this.updateDownloadWindow(period);
    }

    public final synchronized void setLac(Integer newValue) {
        if (!this.isOverridden()) {
            if (!valuesEqual(currentBucket.stable.lac, newValue)) {
                this.copyOnWrite();
                currentBucket.stable.lac = newValue;
            }
        } else {
            currentBucket.overrides.overrideLac = newValue;
        }
    }

    public final synchronized void setSsid(String newValue) {
        history.ssid = newValue;
    }

    /**
     * Unlike the other add methods there is no null check on the list, so a null argument makes
     * addAll throw NullPointerException.
     */
    public final synchronized void addEventEntries(LinkedList<NetworkEvent> zs) {
        if (currentBucket.eventEntries == null)
            currentBucket.eventEntries = new LinkedList<NetworkEvent>();
        currentBucket.eventEntries.addAll(zs);
    }

    public final synchronized Integer getCellId() {
        return !this.isOverridden() ? (currentBucket.stable.cellId != null ? currentBucket.stable.cellId : stableBucket.stable.cellId) : currentBucket.overrides.overrideCellId;
    }

    /**
     * Zero and negative ids are stored as null. For example, -1 clears the value, after which
     * getCellId falls back to the closed bucket's id.
     */
    public final synchronized void setCellId(Integer newValue) {
        if (newValue != null && newValue <= 0)
            newValue = null;

        if (!this.isOverridden()) {
            if (!valuesEqual(currentBucket.stable.cellId, newValue)) {
                this.copyOnWrite();
                currentBucket.stable.cellId = newValue;
            }
        } else {
            currentBucket.overrides.overrideCellId = newValue;
        }
    }

    public final synchronized void setCarrier(String newValue) {
        history.carrier = newValue;
    }

    public final synchronized void setPsc(Integer newValue) {
        if (!this.isOverridden()) {
            if (!valuesEqual(currentBucket.stable.psc, newValue)) {
                this.copyOnWrite();
                currentBucket.stable.psc = newValue;
            }
        } else {
            currentBucket.overrides.overridePsc = newValue;
        }
    }

    public final synchronized void setIpv4(String newValue) {
        history.ipv4 = newValue;
    }

    /**
     * Returns false when the open bucket or its profile is null, as happens when the closed bucket
     * had no profile. Otherwise it returns the profile's usesDefaults.
     */
    public final synchronized boolean isOverridden() {
        return currentBucket == null || currentBucket.stable == null ? false : currentBucket.stable.usesDefaults;
    }

    public final synchronized void setSimMcc(Integer newValue) {
        if (!valuesEqual(currentBucket.stable.simMcc, newValue)) {
            this.copyOnWrite();
            currentBucket.stable.simMcc = newValue;
        }
    }

    public final synchronized void setIpv6(String newValue) {
        history.ipv6 = newValue;
    }

    /**
     * Looks at the closed bucket. It is true only when that bucket's profile was in override mode
     * and an Overrides object was attached, meaning the last finished period has override values
     * to read.
     */
    public final synchronized boolean hasOverrides() {
        return stableBucket == null || stableBucket.stable == null ? false : (stableBucket.stable.usesDefaults && stableBucket.overrides != null);
    }

    /**
     * Takes the oldest slot only from a full window: it returns that slot, shifts slot 1 down and
     * leaves one slot. With fewer than two slots it returns null and changes nothing. The streak
     * counters are not touched.
     */
    public final synchronized Boolean popUploadFlag() {
        Boolean result = null;

        if (history.uploadWindowSize == 2) {
            result = history.uploadWindow[0];

            for (int i = 1; i < 2; i++) {
                history.uploadWindow[0] = history.uploadWindow[1];
            }

            history.uploadWindowSize--;
        }
        return result;
    }

    public final synchronized void setSimMnc(Integer newValue) {
        if (!valuesEqual(currentBucket.stable.simMnc, newValue)) {
            this.copyOnWrite();
            currentBucket.stable.simMnc = newValue;
        }
    }

    public final synchronized void setGateway(String newValue) {
        history.gateway = newValue;
    }

    /**
     * The integer is turned into a SimState through SimState.fromInteger before it is stored.
     */
    public final synchronized void setBucketType(Integer newValue) {
        if (!valuesEqual(currentBucket.stable.bucketType, newValue)) {
            this.copyOnWrite();
            currentBucket.stable.bucketType = SimState.fromInteger(newValue);
        }
    }

    public final synchronized void setProxy(String newValue) {
        history.proxy = newValue;
    }

    /**
     * Empties the window and returns its slots, oldest first. A true in the newest slot is
     * withheld and taken off uploadPeakStreak; if the run then counts fewer than 2, every slot is
     * returned as false. For example, [T, T] with peak 3 returns [T, F], and with peak 2 returns
     * [F, F]. An empty window returns a single false. Both streak counters are reset in every
     * case.
     */
    public final synchronized boolean[] drainUploadWindow() {
        boolean[] result;

        if (history.uploadWindowSize > 0) {
            result = new boolean[history.uploadWindowSize];

            for (int i = 0; i < history.uploadWindowSize; i++) {
                result[i] = history.uploadWindow[i];
            }

            if (result[history.uploadWindowSize - 1]) {
                result[history.uploadWindowSize - 1] = false;
                history.uploadPeakStreak--;
            }

            if (history.uploadPeakStreak < 2) {

                for (int i = 0; i < history.uploadWindowSize; i++) {
                    result[i] = false;
                }
            }
            history.uploadWindowSize = 0;
        } else {
            result = new boolean[]{false};
        }
        history.uploadStreak = 0;
        history.uploadPeakStreak = 0;
        return result;
    }

    /**
     * Download counterpart of popUploadFlag, with the same full-window rule and null result.
     */
    public final synchronized Boolean popDownloadFlag() {
        Boolean result = null;

        if (history.downloadWindowSize == 2) {
            result = history.downloadWindow[0];

            for (int i = 1; i < 2; i++) {
                history.downloadWindow[0] = history.downloadWindow[1];
            }

            history.downloadWindowSize--;
        }
        return result;
    }

    /**
     * Outside override mode the value also enters the ring, which drops its oldest entry so it
     * stays at 31 entries; a null value goes into the ring too. In override mode neither the
     * bucket field nor the ring changes.
     */
    public final synchronized void setSignal2gDbm(Integer newValue) {
        if (!this.isOverridden()) {
            currentBucket.signal2gDbm = newValue;

            history.signal2gDbmRing.removeFirst();
            history.signal2gDbmRing.add(newValue);
        } else {
            currentBucket.overrides.overrideSignal2gDbm = newValue;
        }
    }

    public final synchronized void setDnsServer(String newValue) {
        history.dnsServer = newValue;
    }

    public final synchronized void setSignal3gDbm(Integer newValue) {
        if (!this.isOverridden()) {
            currentBucket.signal3gDbm = newValue;

            history.signal3gDbmRing.removeFirst();
            history.signal3gDbmRing.add(newValue);
        } else {
            currentBucket.overrides.overrideSignal3gDbm = newValue;
        }
    }

    public final synchronized void setMac(String newValue) {
        history.mac = newValue;
    }

    /**
     * Download counterpart of drainUploadWindow: the newest true is withheld, and a run whose peak
     * streak is below 2 is returned as all false.
     */
    public final synchronized boolean[] drainDownloadWindow() {
        boolean[] result;

        if (history.downloadWindowSize > 0) {
            result = new boolean[history.downloadWindowSize];

            for (int i = 0; i < history.downloadWindowSize; i++) {
                result[i] = history.downloadWindow[i];
            }

            if (result[history.downloadWindowSize - 1]) {
                result[history.downloadWindowSize - 1] = false;
                history.downloadPeakStreak--;
            }

            if (history.downloadPeakStreak < 2) {

                for (int i = 0; i < history.downloadWindowSize; i++) {
                    result[i] = false;
                }
            }
            history.downloadWindowSize = 0;
        } else {
            result = new boolean[]{false};
        }
        history.downloadStreak = 0;
        history.downloadPeakStreak = 0;
        return result;
    }

    public final synchronized void setLteRsrp(Integer newValue) {
        if (!this.isOverridden()) {
            currentBucket.lteRsrp = newValue;

            history.lteRsrpRing.removeFirst();
            history.lteRsrpRing.add(newValue);
        } else {
            currentBucket.overrides.overrideLteRsrp = newValue;
        }
    }

    public final synchronized void setOperatorName(String newValue) {
        // A zero-length name is stored as null, so it matches a missing name in matchesSettings.
        if (newValue != null && newValue.length() == 0)
            newValue = null;

        if (!valuesEqual(currentBucket.stable.operatorName, newValue)) {
            this.copyOnWrite();
            currentBucket.stable.operatorName = newValue;
        }
    }

    /**
     * Unlike setLteRsrp, this keeps no ring; only the bucket field or the override is written.
     */
    public final synchronized void setLteRsrq(Integer newValue) {
        if (!this.isOverridden()) {
            currentBucket.lteRsrq = newValue;
        } else {
            currentBucket.overrides.overrideLteRsrq = newValue;
        }
    }

    /**
     * Unlike setOperatorName, an empty string is stored as is, and it does not equal null.
     */
    public final synchronized void setSimOperatorName(String newValue) {
        if (!valuesEqual(currentBucket.stable.simOperatorName, newValue)) {
            this.copyOnWrite();
            currentBucket.stable.simOperatorName = newValue;
        }
    }

    public final synchronized void setLteRssnr(Integer newValue) {
        if (!this.isOverridden()) {
            currentBucket.lteRssnr = newValue;
        } else {
            currentBucket.overrides.overrideLteRssnr = newValue;
        }
    }

    public final synchronized void setTag(String newValue) {
        if (!valuesEqual(currentBucket.stable.tag, newValue)) {
            this.copyOnWrite();
            currentBucket.stable.tag = newValue;
        }
    }

    public final synchronized void setLteCqi(Integer newValue) {
        if (!this.isOverridden()) {
            currentBucket.lteCqi = newValue;
        } else {
            currentBucket.overrides.overrideLteCqi = newValue;
        }
    }

    /**
     * The id is stored on the bucket first. Tracking then only reacts to non-null ids: a to b
     * clears the cached user id and remembers b, a null id leaves the remembered one in place, and
     * the first non-null id is simply remembered.
     */
    public final synchronized void setNetworkId(String newValue) {

        currentBucket.networkId = newValue;

        if (lastClientId != null && newValue != null && !lastClientId.equals(newValue)) {
            services.persistence.clientRegistry.setCachedUserId(null);
            lastClientId = newValue;
        }
        if (lastClientId == null && newValue != null) {
            lastClientId = newValue;
        }
    }

    public final synchronized void setLteDbm(Integer newValue) {
        if (!this.isOverridden()) {
            currentBucket.lteDbm = newValue;
        } else {
            currentBucket.overrides.overrideLteDbm = newValue;
        }
    }

    public final synchronized void setForegroundProcess(String newValue) {
        currentBucket.foregroundProcess = newValue;
    }

    /**
     * Written regardless of override mode. The ring keeps its fixed length by dropping its oldest
     * entry.
     */
    public final synchronized void setCpuLoad(Integer newValue) {

        currentBucket.cpuLoad = newValue;

        history.cpuLoadRing.removeFirst();
        history.cpuLoadRing.add(newValue);
    }

    public final synchronized void setRamUsage(Integer newValue) {
        currentBucket.ramUsage = newValue;
    }

    public final synchronized void setRxBytes(long newValue) {
        currentBucket.rxBytes = newValue;
    }

    public final synchronized void setTxBytes(long newValue) {
        currentBucket.txBytes = newValue;
    }

    public final synchronized void setConnectMs(Integer newValue) {
        currentBucket.connectMs = newValue;
    }

    /**
     * The DeviceInfo setters write the single DeviceInfo instance, which switchBucket never
     * touches, so these values persist across buckets.
     */
    public final synchronized void setManufacturer(String newValue) {
        deviceInfo.manufacturer = newValue;
    }

    public final synchronized void setModel(String newValue) {
        deviceInfo.model = newValue;
    }

    /**
     * The device name and brand, kept as the hardware version.
     */
    public final synchronized void setDevice(String newValue) {
        deviceInfo.hardwareVersion = newValue;
    }

    /**
     * The radio (baseband) version, kept as the firmware version.
     */
    public final synchronized void setSignalInfo(String newValue) {
        deviceInfo.firmwareVersion = newValue;
    }

    /**
     * Boxed into totalRam, which stays null until this method runs.
     */
    public final synchronized void setMemTotal(long newValue) {
        deviceInfo.totalRam = newValue;
    }

    public final synchronized void setRootAvailable(boolean newValue) {
        deviceInfo.rooted = newValue;
    }
}
