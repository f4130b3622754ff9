/*
 * Measures the average signal strength over a fixed number of published cache buckets and reports
 * poor coverage or no service to the connectivity test subscriber. start() registers a listener
 * that passes each bucket to addSample. run() blocks until maxSamples buckets are stored, averages
 * either Wi-Fi RSSI or the cellular level that matches each bucket's radio technology, and
 * publishes the result. stop() unregisters the listener. The listener thread writes samples while
 * run() reads it, so both sides guard it with the instance monitor. Errors and warnings are kept
 * in sets, so a repeated finding is reported once.
 */
package ch.dorlevan.nxdroid.core.connectivity.tests;

import android.os.Bundle;

import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.connectivity.ConnectivityCheck;
import ch.dorlevan.nxdroid.core.connectivity.ConnectivityError;
import ch.dorlevan.nxdroid.core.connectivity.ConnectivityWarning;
import ch.dorlevan.nxdroid.core.connectivity.CoreConnectivityTask;
import ch.dorlevan.nxdroid.core.model.ConnectivityType;
import ch.dorlevan.nxdroid.core.model.NetworkType;
import ch.dorlevan.nxdroid.core.b.NetworkStats2.Bucket;
import ch.dorlevan.nxdroid.core.subscribers.CacheSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.ConnectivityTestSubscriber;
import ch.dorlevan.sync.BlockingValue;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public final class ReachabilityTest implements ConnectivityCheck {
    NxCore core;
    CacheListener2 listener;
    BlockingValue<Boolean> signalReached;
    LinkedList<Bucket> samples;
    /**
     * The field is static, so every instance shares it; it both caps how many samples are stored
     * and sets how many run() reads.
     */
    public static int maxSamples = 3;
    HashSet<ConnectivityError> errors;
    HashSet<ConnectivityWarning> warnings;
    /**
     * Selects the Wi-Fi or the cellular measurement path, and should be set through setNetworkType
     * before run().
     */
    ConnectivityType networkType;

    @Override
    public final void start() {
        // run() waits on signalReached, which only addSample sets, and addSample is only reached
        // through this listener.
        core.subscribers.cacheSubscriber.addListener(listener);
    }

    @Override
    public final void setNetworkType(ConnectivityType networkType) {
        this.networkType = networkType;
    }

    @Override
    public final void run() throws InterruptedException {
        boolean error;
        core.subscribers.connectivityTestSubscriber.publish(ConnectivityTestSubscriber.Message.MSG_TASK_START, CoreConnectivityTask.SIGNAL_LEVEL);
        Bundle extra = new Bundle();
        // Waits until addSample has stored maxSamples buckets, so the indexed reads below stay
        // within the list.
        this.signalReached.awaitValue();
        NetworkType type = null;
        error = false;
        // counters counts the samples that contributed a level, and dbmsSum holds their total in
        // dBm.
        int counters = 0, dbmsSum = 0;
        for (int i = 0; i < maxSamples; i++) {
            Bucket bucket;
            // Reads under the same monitor that addSample holds while it appends.
            synchronized (this) {
                bucket = samples.get(i);
            }
            Integer dbms = null;
            if (networkType == ConnectivityType.Wifi) {
                // The Wi-Fi level comes from the live connection rather than from the bucket, so
                // each pass reads the current RSSI.
                Integer xrx = core.eventServices.connectivityMonitor.wifiManager.getConnectionInfo().getRssi();
                // An RSSI at or below -200 is treated as no reading.
                if (xrx <= -200) {
                    xrx = null;
                }
                dbms = xrx;
            } else {
                NetworkType rat = bucket.stable.radioTechnology;
                dbms = null;
                if (rat != null) {
                    // Picks the level that matches the bucket's radio generation: the 2G or 3G
                    // signal in dBm, or LTE RSRP for 4G; any other technology leaves it null.
                    switch (rat) {
                        case _2g:
                            dbms = bucket.signal2gDbm;
                            break;
                        case _3g:
                            dbms = bucket.signal3gDbm;
                            break;
                        case _4g:
                            dbms = bucket.lteRsrp;
                            break;
                    }
                }
                // A sample with no usable level records ErrorNoService and is left out of the
                // average.
                if (dbms == null) {
                    addError(ConnectivityError.ErrorNoService);
                    continue;
                } else if (rat != null) {
                    // type holds the generation of the last counted sample, so a change between
                    // counted samples raises WarningRATchanged.
                    if (type != null && type != rat) {
                        addWarning(ConnectivityWarning.WarningRATchanged);
                    }
                    type = rat;
                } else {
                    continue;
                }
            }

            // Only the Wi-Fi path can reach this point with a null level, and on that path type
            // stays null, so a missing RSSI just skips the sample.
            if ((dbms == null) && (type != NetworkType._2g) && (type != NetworkType._3g) && (type != NetworkType._4g)) {
                continue;
            }

            counters++;
            dbmsSum += dbms;
        }

        if (counters > 0) {
            // Integer division truncates toward zero: samples of -85, -90 and -92 sum to -267 and
            // average to -89.
            int avg = (int) (dbmsSum / counters);
            extra.putString("SIGNAL_STRENGTH_KEY", avg + " dBm");
            // Each generation is checked against its own configured threshold, and the generation
            // used is the one of the last counted sample.
            if (networkType == ConnectivityType.Mobile) {
                if (type != null) {
                    switch (type) {
                        case _2g:
                            if (avg < NxConfig.connectivityTestRXLEVThreshold) {
                                addWarning(ConnectivityWarning.WarningPoorCoverage);
                            }
                            break;
                        case _3g:
                            if (avg < NxConfig.connectivityTestRSCPThreshold) {
                                addWarning(ConnectivityWarning.WarningPoorCoverage);
                            }
                            break;
                        case _4g:
                            if (avg < NxConfig.connectivityTestRSRPThreshold) {
                                addWarning(ConnectivityWarning.WarningPoorCoverage);
                            }
                            break;
                        default:
                            error = true;
                            break;
                    }
                } else {
                    error = true;
                }
            } else if (networkType == ConnectivityType.Wifi) {
                // A Wi-Fi average below the RSSI threshold counts as poor coverage.
                if (avg < NxConfig.connectivityTestRSSIThreshold) {
                    addWarning(ConnectivityWarning.WarningPoorCoverage);
                }
            }
        } else {
            // No counted sample at all is reported as no service.
            error = true;
        }

        if (error) {
            addError(ConnectivityError.ErrorNoService);
        }
        // Sends copies of the warning and error sets together with the signal text, so later
        // changes to the sets do not alter what was published.
        core.subscribers.connectivityTestSubscriber.publish(ConnectivityTestSubscriber.Message.MSG_TASK_END, CoreConnectivityTask.SIGNAL_LEVEL, new LinkedList<>(this.warnings), getErrors(), extra);
    }

    @Override
    public final void stop() {
        core.subscribers.cacheSubscriber.removeListener(listener);
    }

    @Override
    public final List<ConnectivityError> getErrors() {
        // Returns a new list on each call, in the set's iteration order.
        return new LinkedList<>(this.errors);
    }

    /**
     * Buckets beyond maxSamples are dropped, and the signal is set once, when the count first
     * reaches maxSamples. Each stored sample is new Bucket(bucket) rather than the published
     * instance.
     */
    private synchronized void addSample(Bucket bucket) {
        if (this.samples.size() < maxSamples) {
            this.samples.add(new Bucket(bucket));
            if (this.samples.size() >= maxSamples) {
                this.signalReached.setValue(true);
            }
        }
    }

    private void addError(ConnectivityError error) {
        this.errors.add(error);
    }

    private void addWarning(ConnectivityWarning warning) {
        this.warnings.add(warning);
    }

    /**
     * Passes each bucket that the cache subscriber publishes to addSample while the listener is
     * registered.
     */
    final class CacheListener2 implements CacheSubscriber.Listener {
        CacheListener2() {
        }

        @Override
        public final void onCachePublished(Bucket bucket) {
            addSample(bucket);
        }
    }

    /**
     * Binds to the NxCore singleton; the listener is created here but is not registered until
     * start().
     */
    public ReachabilityTest() {
        this.core = NxCore.getInstance();
        this.listener = new CacheListener2();
        this.signalReached = new BlockingValue<>();
        this.samples = new LinkedList<>();
        this.errors = new HashSet<>();
        this.warnings = new HashSet<>();
    }
}
