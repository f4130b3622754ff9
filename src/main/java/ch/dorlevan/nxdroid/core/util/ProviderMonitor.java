/*
 * Decides whether a content provider from a fixed list can be used, and tracks per-name failures
 * with suspension and a growing back-off. A provider counts only if its authority resolves, its
 * package has the system flag or shares a signature with the "android" package, and its
 * versionCode reaches the listed minimum. Callers report failures and query availability; after
 * too many failures a name is suspended for a back-off interval whose step is kept in
 * SharedPreferences, and listeners are told of each change. When no provider is found and the
 * platform signature hash has a URL, a daily alarm asks for the URL to be published until a
 * provider appears. Package broadcasts for listed names rerun the search on a single-thread
 * executor, and the fields read by callers are guarded by lock.
 */
package ch.dorlevan.nxdroid.core.util;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.Build;

import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class ProviderMonitor {

    /**
     * Returned when a listed provider cannot be verified; it also decides whether the second
     * signature key is registered in the constructor.
     */
    private final static Boolean defaultValid = false;

    /**
     * Number of reported failures at which a name stops being available and is suspended.
     */
    private final static Integer maxFailures = 60;

    /**
     * Static maps are shared by every instance and filled again by each constructor with the same
     * keys, so later puts only overwrite.
     */
    private final static HashMap<String, String> urlBySignature = new HashMap<String, String>();
    /**
     * Maps provider authority to minimum versionCode; its insertion order is the search order, so
     * the first valid entry wins.
     */
    private final static LinkedHashMap<String, Integer> versionByProvider = new LinkedHashMap<String, Integer>();
    /**
     * Maps provider authority to the package whose flags and signatures are checked.
     */
    private final static HashMap<String, String> knownProviders = new HashMap<String, String>();

    private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private final Context context;
    private ProviderReceiver providerReceiver;
    private final String ownSignatureHash;
    /**
     * Reported failures per name; guarded by lock.
     */
    private final HashMap<String, Integer> failureCounts;
    /**
     * Back-off step per name, used as an index into retryIntervals and mirrored to
     * SharedPreferences.
     */
    private final HashMap<String, Integer> intervalIndexes;
    /**
     * Per-name suspension flag, set while a back-off timer is pending.
     */
    private final HashMap<String, Boolean> suspended;
    private final ArrayList<Integer> retryIntervals;
    private String activeProvider;
    private boolean providerAvailable = false;
    private final Object lock = new Object();
    private AlarmManager alarmManager;
    private NxCore core;
    /**
     * One worker thread runs the broadcast follow-up work in arrival order, off the receiver's
     * calling thread.
     */
    private Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r);
        }
    });

    public ProviderMonitor(Context context) {
        this.context = context;

        this.core = NxCore.getInstance();
        this.alarmManager = (AlarmManager) this.context.getSystemService(context.ALARM_SERVICE);

        versionByProvider.put("ch.dorlevan.qoeservices.system", 60000001);
        versionByProvider.put("ch.dorlevan.nxdroid.universal", 50201003);

        knownProviders.put("ch.dorlevan.nxdroid.universal", "ch.dorlevan.nxdroid.universal");
        knownProviders.put("ch.dorlevan.qoeservices.system", "ch.dorlevan.qoeservices.system");

        if (NxConfig.samsungProviderURL != null && NxConfig.samsungProviderURL.length() > 0) {
            urlBySignature.put("9CA5170F381919DFE0446FCDAB18B19A143B3163", NxConfig.samsungProviderURL);
            if (defaultValid) urlBySignature.put("DE4B920EB6736A727B79FF9B384A6F72E117149A", NxConfig.samsungProviderURL);
        }

        // Runs before the failure and interval maps exist, which works because the search reads
        // only context, core and the static maps.
        refreshProvider();
        this.ownSignatureHash = computeSignatureHash();
        this.failureCounts = new HashMap<String, Integer>();
        this.intervalIndexes  = new HashMap<String, Integer>();
        this.suspended = new HashMap<String, Boolean>();

        // Back-off steps from 15 minutes up to one day; the last step repeats once reached.
        this.retryIntervals  = new ArrayList<Integer>();
        this.retryIntervals.add(15 * 60 * 1000); // 15 minutes
        this.retryIntervals.add(30 * 60 * 1000); // 30 minutes
        this.retryIntervals.add(60 * 60 * 1000); // 1 hour
        this.retryIntervals.add(6 * 60 * 60 * 1000); // 6 hours
        this.retryIntervals.add(12 * 60 * 60 * 1000); // 12 hours
        this.retryIntervals.add(24 * 60 * 60 * 1000); // 1 day

        loadIntervals();

        listeners = new LinkedList<ProviderListener>();

        hasApi21 = Build.VERSION.SDK_INT >= 21;
        hasApi16 = Build.VERSION.SDK_INT >= 16;
        hasPhoneStatePermission = context.checkCallingOrSelfPermission("android.permission.READ_PRECISE_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        // More than one running process in the list is what lets isNotSystemApp go on to check the
        // system flag.
        multiProcess = (runningAppProcesses != null && runningAppProcesses.size() > 1);

        // The alarm is only set up when no provider was found and the platform signature hash has
        // a URL registered.
        boolean schedule = activeProvider == null && urlBySignature.keySet().contains(ownSignatureHash);
        if (schedule && isNotSystemApp(context)) {
            this.core.appContext.logger.log("Schedule provider notification");
            final String providerUri = urlBySignature.get(ownSignatureHash);

            // Registered at runtime, and only here. cancelScheduledNotifications unregisters it.
            this.providerReceiver = new ProviderReceiver();
            context.registerReceiver(providerReceiver, new IntentFilter("ch.dorlevan.nxdroid.passive.providernotification"));
            Intent intent = new Intent("ch.dorlevan.nxdroid.passive.providernotification");
            intent.setPackage(context.getPackageName());
            intent.putExtra("providerURI", providerUri);
            // Request code 9555 with this action and package must match
            // cancelScheduledNotifications for the alarm to be found again; FLAG_UPDATE_CURRENT
            // replaces the URI extra on an existing one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 9555, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC alarms do not wake the device; the first one is due about a minute from now and
            // then roughly daily.
            alarmManager.setInexactRepeating(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + 60 * 1000, AlarmManager.INTERVAL_DAY, pendingIntent);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a "package:" URI, so the filter needs this scheme to match
        // them.
        intentFilter.addDataScheme("package");
        context.registerReceiver(new PackageReceiver(), intentFilter);
    }

    public interface ProviderListener {
        void onChange();
    }

    public final LinkedList<ProviderListener> listeners;
    public final boolean hasApi21;
    public final boolean hasApi16;
    public final boolean hasPhoneStatePermission;
    public final boolean multiProcess;

    /*Standalone app*/
    private boolean isNotSystemApp(Context context) {
        // With a single running process, or on API 21 and up without the precise phone state
        // permission, the app is treated as not a system app without checking flags.
        if (!multiProcess || (hasApi21 && !hasPhoneStatePermission)) return true;

        boolean isSystem = false;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                isSystem = true;
            }
        } catch (Exception e) {
            // A failed lookup leaves isSystem false, so the app counts as not a system app.
            e.printStackTrace();
        }
        if (isSystem) return false;
        else return true;
    }

    // Suspends the provider and re-enables it after the current back-off interval
    private void scheduleRetry(final String name) {
        // Called with lock held from both failure paths; the timer task takes the lock itself, so
        // it can only run after the caller has released it.
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (lock) {
                    suspended.put(name, false);
                    failureCounts.put(name, 0);
                }
                notifyListeners();
            }
        };
        // Marks the name suspended before the timer runs, so further failures do not schedule a
        // second retry.
        suspended.put(name, true);
        Integer index = getIntervalIndex(name);
        // Waits the interval for the current step; for example the first suspension waits 15
        // minutes and moves the step to 1, the next waits 30 minutes.
        timer.schedule(timerTask, retryIntervals.get(index));
        // The step stops at the last index, so after the sixth suspension every later one waits
        // one day.
        if (index + 1 < retryIntervals.size()) {
            index = getIntervalIndex(name) + 1;
            intervalIndexes.put(name, index);
            saveIntervals();
        }
    }

    private Integer getIntervalIndex(String name) {
        Integer value = intervalIndexes.get(name);
        // Names with no stored step start at the first interval.
        return (value == null) ? 0 : value;
    }

    private void loadIntervals() {
        SharedPreferences prefs = context.getSharedPreferences("providerAssistant", Context.MODE_PRIVATE);
        // Stored as "name:step;" pairs; an empty string means no steps were saved.
        String str = prefs.getString("lastInterval", "");

        if (!str.isEmpty()) {
            String[] arr = str.split(";");
            for (String s : arr) {
                String[] arr2 = s.split(":");
                // Pairs without ":" are skipped, while a non-numeric step throws
                // NumberFormatException from the constructor.
                if (arr2.length > 1) {
                    String sessionDbId = arr2[0];
                    Integer interval = Integer.valueOf(arr2[1]);

                    this.intervalIndexes.put(sessionDbId, interval);
                }
            }
        }
    }

    private void saveIntervals() {
        SharedPreferences prefs = context.getSharedPreferences("providerAssistant", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        StringBuilder sb = new StringBuilder();

        // Writes every step again in the same "name:step;" form that loadIntervals reads.
        for (String name : intervalIndexes.keySet())
            sb.append(name).append(":").append(intervalIndexes.get(name)).append(";");

        editor.putString("lastInterval", sb.toString());
        editor.apply();
    }

    private boolean isValidProvider(String provider) {
        // Names missing from knownProviders go straight to defaultValid.
        if (knownProviders.containsKey(provider)) {
            try {
                String providerPkgName = knownProviders.get(provider);
                PackageManager pm = context.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(providerPkgName, PackageManager.GET_META_DATA);
                // A package with the system flag is accepted without comparing signatures.
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                    core.appContext.logger.log("Provider system application flag");
                    return true;
                }

                Signature[] providerArr = pm.getPackageInfo(providerPkgName, PackageManager.GET_SIGNATURES).signatures;
                Signature[] systemArr = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES).signatures;
                // Accepts when any provider signature equals any signature of the "android"
                // package; each mismatching pair is logged.
                for (Signature p : providerArr) {
                    for (Signature s : systemArr) {
                        if (p.toCharsString().equals(s.toCharsString())) {
                            core.appContext.logger.log("Provider signature matches");
                            return true;
                        } else {
                            core.appContext.logger.log("Signature doesn't matches: " + provider);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached when no check passes or a lookup throws, including a package that is not
        // installed.
        return defaultValid;
    }

    private String computeSignatureHash() {
        String result = null;
        try {
            // Hashes the "android" package's signature, not this app's, so the result is the same
            // for every app on the device.
            PackageInfo info = context.getPackageManager().getPackageInfo("android", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // "SHA" selects SHA-1, so each digest is 20 bytes and becomes 40 uppercase hex
                // characters.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                byte[] bytes = md.digest();
                
                char[] ret = new char[bytes.length * 2];
                for (int i = 0; i < bytes.length; i++) {
                    // Masking undoes Java's signed bytes, so byte -1 becomes 255 and prints as
                    // "FF" instead of indexing out of range.
                    int b = bytes[i] & 0xFF;
                    ret[i * 2] = HEX_DIGITS[b >>> 4];
                    ret[i * 2 + 1] = HEX_DIGITS[b & 0x0F];
                }
                
                result = new String(ret);

                // A digest is never empty, so in practice only the first signature is hashed; null
                // is returned if hashing throws.
                if (!result.isEmpty()) break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private boolean isSuspended(final String name) {
        Boolean result = suspended.get(name);
        // Unknown names are stored as not suspended, which also puts them in the key set that
        // PackageReceiver resets.
        if (result == null) suspended.put(name, result = false);
        return result;
    }

    public final boolean hasActiveProvider() {
        synchronized (lock) {
            return activeProvider != null;
        }
    }

    public final boolean isProviderAvailable(final String name) {
        synchronized (lock) {
            // Availability needs both a valid provider and fewer than maxFailures failures for the
            // name.
            boolean result = providerAvailable;
            if (providerAvailable) {
                Integer failureCount = failureCounts.get(name);
                // If the threshold was reached without a suspension, this query starts the
                // back-off and tells listeners.
                if (failureCount != null && failureCount >= maxFailures) {
                    result = false;
                    if (!isSuspended(name)) {
                        scheduleRetry(name);
                        notifyListeners();
                    }
                }
            }
            return result;
        }
    }

    public final String getProvider() {
        synchronized (lock) {
            return activeProvider;
        }
    }

    /**
     * Callers other than the constructor hold lock, since both fields are read under it.
     */
    private void refreshProvider() {
        activeProvider = findValidProvider();
        providerAvailable = activeProvider != null;
    }

    private void notifyListeners() {
        // Listeners run on the calling thread, often with lock still held by the caller.
        synchronized (listeners) {
            for (ProviderListener l : listeners) {
                l.onChange();
            }
        }
    }

    private String findValidProvider() {
        String validProvider = null;
        try {
            // Each candidate is checked in its own try, so a lookup that throws only skips that
            // candidate.
            for (String provider : versionByProvider.keySet()) {
                try {
                    ProviderInfo providerInfo = context.getPackageManager().resolveContentProvider(provider, PackageManager.GET_META_DATA);
                    if (providerInfo != null && isValidProvider(provider)) {
                        PackageInfo info = context.getPackageManager().getPackageInfo(providerInfo.packageName, 0);
                        if (info == null) {
                            core.appContext.logger.log("Found content " + provider + " with unknown version. Not valid");
                            continue;
                        }
                        // A candidate below its listed versionCode is skipped and the next one is
                        // tried.
                        if (info.versionCode < versionByProvider.get(provider)) {
                            core.appContext.logger.log("Found content " + provider + " - version " + info.versionCode + " not valid");
                            continue;
                        }
                        validProvider = provider;
                        core.appContext.logger.log("Found valid content : " + provider + " - version " + info.versionCode);
                        break;
                    } else {
                        core.appContext.logger.log("Failed searching for content : " + provider);
                    }
                } catch (Exception ex) {
                    core.appContext.logger.log(ex);
                }
            }
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }
        return validProvider;
    }

    public final void incrementFailureCount(final String name) {
        synchronized (lock) {
            Integer current = this.failureCounts.get(name);
            // A missing count starts at 1, so the 60th report for a name is the one that reaches
            // maxFailures.
            current = current == null ? 1 : current + 1;
            this.failureCounts.put(name, current);
            // Only the first report over the threshold starts a retry; later ones find the name
            // already suspended.
            if (current >= maxFailures) {
                if (!isSuspended(name)) {
                    scheduleRetry(name);
                    notifyListeners();
                }
            }
        }
    }

    public interface RetryCallback {
        void onRetry();
    }

    public final void resetFailureCount(final String name) {
        synchronized (lock) {
            this.failureCounts.put(name, 0);
            // Removing the step sends the next suspension back to 15 minutes; the stored string
            // changes only when saveIntervals next runs.
            this.intervalIndexes.remove(name);
        }
    }

    public final void cancelScheduledNotifications() {
        Intent intent = new Intent("ch.dorlevan.nxdroid.passive.providernotification");
        intent.setPackage(context.getPackageName());
        // FLAG_NO_CREATE returns null when no matching alarm exists, so nothing is cancelled in
        // that case.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 9555, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT);
        if (pendingIntent != null) alarmManager.cancel(pendingIntent);
        // The receiver is only set when the constructor scheduled the alarm; clearing it keeps a
        // second call from unregistering it again.
        if (providerReceiver != null) {
            context.unregisterReceiver(providerReceiver);
            providerReceiver = null;
        }
        core.appContext.logger.log("Cancel scheduled provider notifications");
    }

    private final class ProviderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // The alarm intent names this package explicitly, so intents without that package are
            // ignored.
            if (intent == null || !context.getPackageName().equals(intent.getPackage())) return;
            String action = intent.getAction();
            if (action != null && action.equals("ch.dorlevan.nxdroid.passive.providernotification")) {
                if (core != null) {
                    core.appContext.logger.log("[# ProviderReceiver] onReceive");
                    if (executor != null) {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the executor because the search queries the package
                                // manager; a found provider stops the alarm, otherwise the URL is
                                // published again.
                                if (findValidProvider() != null) cancelScheduledNotifications();
                                else {
                                    String providerURI = urlBySignature.get(ownSignatureHash);

                                    if (providerURI != null)
                                        NxCore.getInstance().subscribers.contentProviderSubscriber.publish(providerURI);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    private final class PackageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals(Intent.ACTION_PACKAGE_REMOVED) ||
                    action.equals(Intent.ACTION_PACKAGE_CHANGED)) {

                synchronized (lock) {
                    // Strips the "package:" prefix to get the package name, which is matched
                    // against the provider keys.
                    String packageName = intent.getDataString().replace("package:", "");
                    Integer version = versionByProvider.get(packageName);
                    boolean contains = version != null;
                    if (contains) {
                        if (core != null && core.appContext != null)
                            core.appContext.logger.log("Provider action: " + action);

                        if (executor != null) {
                            // Availability is captured when the broadcast arrives and compared
                            // after the executor has searched again.
                            final boolean wasAvailable = providerAvailable;
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                  synchronized (lock) {
                                    refreshProvider();
                                    // Listeners and counters are only touched when availability
                                    // actually changed.
                                    if (providerAvailable != wasAvailable) {
                                        if (action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals(Intent.ACTION_PACKAGE_CHANGED)) {

                                            // On install or change, every tracked name is
                                            // un-suspended and its failure count zeroed; timers
                                            // already scheduled still run.
                                            for (String key : suspended.keySet())
                                                suspended.put(key, false);

                                            for (String key : suspended.keySet())
                                                failureCounts.put(key, 0);
                                        }
                                        // Listeners are also notified after a removal, but the
                                        // counters are kept as they were.
                                        notifyListeners();
                                    }
                                  }
                                }
                            });
                        }
                    }
                }
            }
        }
    }
}
