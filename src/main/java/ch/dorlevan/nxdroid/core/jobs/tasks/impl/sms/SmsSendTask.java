package ch.dorlevan.nxdroid.core.jobs.tasks.impl.sms;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.SmsManager;

import ch.dorlevan.nxdroid.core.jobs.JobExecutorAgent;
import ch.dorlevan.nxdroid.core.jobs.JobTask;
import ch.dorlevan.nxdroid.core.jobs.base.Message;
import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.SmsTask2;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.TextParams;
import ch.dorlevan.nxdroid.core.jobs.util.ConnectivityHelper;
import ch.dorlevan.nxdroid.core.model.SmsStatus;
import ch.dorlevan.util.SntpTimeClient;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Sends one SMS on a worker thread that the first handleTimeout starts, posts its TextParams as an
 * SmsResultEvent, then signals done.
 */
public final class SmsSendTask extends JobTask {

    // fields
    private Thread worker;
    private boolean ended = false;

    // data
    SmsTask2 params;
    /**
     * Also used as the PendingIntent request code.
     */
    Integer repetition;

    // ctors
    public SmsSendTask(JobExecutorAgent logger) {

        // pass to base class
        super(logger);

        this.worker = null;
    }

    private final class SendRunnable implements Runnable {

        @Override
        public final void run() {

            final TextParams textParams = new TextParams();
            textParams.setInitTimestamp(System.currentTimeMillis());
            textParams.setDestinationNumber(params.phoneNumberMt);
            textParams.setSmscNumber(params.phoneNumberSmsc);
            textParams.setRetries(repetition);
            textParams.setSpec((JobSpec) spec);

            // sync time
            if (SntpTimeClient.getInstance().syncTime(logger.agent)) {
                textParams.setNtpTimestamp(SntpTimeClient.getInstance().getCurrentTime());
            } else {
                logger.log("[#SmsTask] " + "repetition - SNtp server not ready or no data connection");
                textParams.setAccessStatus(SmsStatus.NoNtp);
            }

            final String license = logger.license;

            // 32 hex characters with dashes removed, plus the license. This is the key the manager
            // groups reports by, and it is also embedded in the message text.
            final String uuid = UUID.randomUUID().toString().replaceAll("-", "") + license;
            textParams.setUuid(uuid);

            // add header
            String text = "NxSms1_" + uuid;

            // and append body, if any
            if (params.text != null) {
                text += "_" + params.text;
                // Caps the text at one 160-character SMS. Only applied when a body is appended.
                if (text.length() > 160) {
                    text = new StringBuilder(text).substring(0, 160);
                }
            }

            // Length after truncation.
            textParams.setBodyLength(text.length());

            try {
                final MessageDigest digest = MessageDigest.getInstance("SHA256");
                final byte[] messageDigest = digest.digest(text.getBytes());

                final StringBuffer sb = new StringBuffer();
                for (int i = 0; i < messageDigest.length; i++) {
                    // Two hex digits per byte, so byte 0x0a becomes "0a" and the bodyHash has 64
                    // characters, as SmsLogAgent hashes the received body.
                    sb.append(String.format("%02x", 0xFF & messageDigest[i]));
                }
                textParams.setBodyHash(sb.toString());
            } catch (final NoSuchAlgorithmException noSuchAlgorithmException) {
                logger.log("[#SmsTask] " + "noSuchAlgorithmException: SHA256");
                // initialize interrupts this worker thread, so the interrupt check below returns
                // before sending.
                initialize();
            }

            // if the thread was interrupted, return without sending
            if (Thread.currentThread().isInterrupted())
                return;

            // send sms
            if (logger.connectivityHelper.getNetworkGeneration() == ConnectivityHelper.NetworkGeneration.None) {
                // A NoNtp status set above is kept.
                if (textParams.accessStatus == null) {
                    textParams.setAccessStatus(SmsStatus.NoCoverage);
                }
                logger.log("[#SmsTask] " + "no coverage Repetition: " + repetition);
                // No sent broadcast follows. The manager treats NoCoverage as complete.
                postMessage(new SmsResultEvent(textParams.snapshot()));
            } else {
                try {
                    final Intent intent = new Intent("ch.dorlevan.nxdroid.sent_sms_a");
                    intent.putExtra("uuid", uuid);
                    intent.putExtra("repetition", repetition);
                    intent.setPackage(logger.context.getPackageName());

                    // Request code equals repetition so each repetition gets its own
                    // PendingIntent, and ONE_SHOT allows only one use. Android 12 and later refuse a
                    // PendingIntent without a mutability flag; mutable, so the sent report can add
                    // its errorCode extra.
                    final PendingIntent sentPI = PendingIntent.getBroadcast(logger.context, repetition, intent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);

                    // Stamped before sending, on the same clock as the receiver's timestamp.
                    textParams.setAccessTime(SystemClock.elapsedRealtime());
                    final SmsManager smsManager = SmsManager.getDefault();
                    smsManager.sendTextMessage(params.phoneNumberMt, params.phoneNumberSmsc, text, sentPI, null);
                    postMessage(new SmsResultEvent(textParams.snapshot()));
                } catch (final IllegalArgumentException ex) {
                    logger.log("[#SmsTask] " + "invalid destinationAddress or message text Repetition:"
                            + repetition);
                    initialize();
                }
            }
            initialize();
        }

    }

    /**
     * Called from the worker itself and from lifecycle callbacks, so synchronized. It ends the
     * task: once ended is set, handleTimeout starts no new send.
     */
    private synchronized void initialize() {
        ended = true;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        this.notifyDone();
    }

    /********************************************************************
     * JobTask overrides
     ********************************************************************/
    @Override
    public final void onStart() {

        this.params = (SmsTask2) this.spec;

    }

    @Override
    public final void onShutdown() {
        // nothing to do
    }

    @Override
    public final void onActivate() {
        initialize();
    }

    @Override
    public final void onResume() {
        initialize();
    }

    @Override
    public final void onFlagChanged(boolean flag) {
        initialize();
    }

    @Override
    public final void onChildMessage(Message message) {
        // nothing to do
    }

    @Override
    public final void onChildDone() {
        // nothing to do
    }

    @Override
    public final void onChildStopped() {
        // nothing to do
    }

    @Override
    public final void onParentMessage(Message message) {
        // nothing to do

    }

    @Override
    public final void onAbort(Message message) {
        route(message);
    }

    @Override
    public final synchronized void handleTimeout(int repetition) {
        // While a send is running, and once the task has ended, further timeouts are ignored.
        if (this.worker == null && !this.ended) {
            this.repetition = logger.snapshot().repetition;
            this.worker = new Thread(new SendRunnable());
            this.worker.start();
        }
    }

}
