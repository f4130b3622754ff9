/*
 * Runs a one-time setup that decides where the server configuration comes from and then starts the
 * background service, reporting the outcome to an InitializationListener. run() checks whether
 * NxConfig carries an endpoint or one is already stored in the "NxSettingsPrefs" preferences. If
 * neither applies, it shows a numeric code dialog, fetches a JSON config for that code on a
 * background task, and asks the user to confirm the company name before saving it. Every
 * successful path ends in startService(), which registers a receiver for the service's started
 * broadcast before launching the service. The shared state field stops a second fetch from
 * starting while one is running.
 */
package ch.dorlevan.nxdroid.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.http.HttpResponse;
import ch.dorlevan.nxdroid.core.http.HttpTransfer;
import ch.dorlevan.nxdroid.lib.events.listener.InitializationListener;
import ch.dorlevan.nxdroid.lib.service.NxDroidService;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

final class NxInitializer implements Runnable {

    /**
     * Used both to show the dialogs and to register the receiver, so it must be an Activity when
     * the code dialog is needed.
     */
    Context context;
    /**
     * Kept so the confirm dialog's OK handler can close the code dialog after saving.
     */
    CodeEntryDialog codeDialog;
    CompanyConfirmDialog companyDialog;
    InitializationListener listener;
    /**
     * Holds InitState.IDLE or BUSY; the code dialog, the fetch task and the confirm dialog's
     * cancel handler all read or reset it.
     */
    int state;

    public NxInitializer(Context context, InitializationListener listener) {
        state = InitState.IDLE;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Modal dialog that collects the lookup code; its fetch task and the company confirm dialog
     * both update its progress bar, error text and OK button.
     */
    final class CodeEntryDialog extends AlertDialog {
        ProgressBar progressBar;
        EditText codeInput;
        TextView errorText;
        ViewGroup okButton;

        protected CodeEntryDialog(Context context) {
            super(context);
        }

        /**
         * Guarded by state so repeated taps start only one fetch: IDLE moves to BUSY and the
         * button is disabled until onPostExecute or the confirm dialog's cancel handler sets it
         * back to IDLE.
         */
        private synchronized void submitCode() {
            if (state == InitState.IDLE) {
                state = InitState.BUSY;
                okButton.setEnabled(false);
                new ConfigFetchTask(codeInput.getText().toString()).execute();
            }
        }


        @Override
        protected final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout entryLayout = new LinearLayout(getContext());
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics());
            entryLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            entryLayout.setOrientation(LinearLayout.VERTICAL);
            entryLayout.setPadding(margin, margin, margin, margin);
            entryLayout.setGravity(Gravity.CENTER);
            entryLayout.setBackgroundColor(0xFF2C2C2C);

            // Wrapped as a Runnable because createButton takes its tap action in that form.
            final Runnable submitCode = new Runnable() {
                @Override
                public final void run() {
                    submitCode();
                }
            };

            TextView title = new TextView(getContext());
            title.setTextSize(15);
            title.setText("Code:");
            title.setTextColor(Color.WHITE);

            codeInput = new EditText(getContext());
            codeInput.setGravity(Gravity.CENTER);
            codeInput.setHint("*****");
            codeInput.setPadding(0, 10, 0, 10);
            codeInput.setHintTextColor(Color.BLACK);
            codeInput.setTextSize(16);
            codeInput.setClickable(true);
            codeInput.setBackgroundColor(Color.WHITE);
            // Numeric input combined with the 15-character filter below limits a code to at most
            // 15 digits, for example "12345".
            codeInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            codeInput.setTextColor(Color.BLACK);
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(15);
            codeInput.setFilters(filters);

            errorText = new TextView(getContext());
            errorText.setText("");
            errorText.setTextColor(Color.RED);
            errorText.setTextSize(12);
            errorText.setVisibility(ProgressBar.GONE);
            errorText.setGravity(Gravity.CENTER);
            progressBar = new ProgressBar(getContext());
            progressBar.setVisibility(ProgressBar.GONE);

            okButton = createButton(getContext(), "ok", submitCode);

            entryLayout.addView(progressBar);
            entryLayout.addView(title);
            entryLayout.addView(codeInput);
            entryLayout.addView(okButton);
            entryLayout.addView(errorText);

            // The views are built in code and set as the content, so the window has no theme
            // layout of its own.
            setContentView(entryLayout);
            setTitle("Universal");
            // Back and outside taps do not dismiss it; the dialog closes only after the company is
            // confirmed.
            setCancelable(false);
            // AlertDialog can block the input method for content supplied this way; clearing both
            // flags lets the soft keyboard open for codeInput.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        /**
         * Fetches the config for one code off the UI thread and reports the result back into the
         * dialog. keyInvalid and connectionFailed record why the fetch returned null.
         */
        final class ConfigFetchTask extends AsyncTask {
            private URL url;
            private boolean keyInvalid = false;
            private boolean connectionFailed = false;

            public ConfigFetchTask(String key) {
                try {
                    // The code becomes a file name under the lookup base, e.g. "12345" gives
                    // ConfigCodeLookupUrl + "12345.json".
                    String path = NxConfig.ConfigCodeLookupUrl + key + ".json";
                    url = new URL(path);
                } catch (MalformedURLException e) {

                }
            }

            /**
             * Returns a filled ConfigInfo only on HTTP 200. Any other status sets keyInvalid, and
             * any exception, such as a network or JSON parse error, sets connectionFailed.
             */
            private ConfigInfo fetchConfig() {
                ConfigInfo config = null;
                try {
                    HttpTransfer transfer = new HttpTransfer();
                    // The user agent carries the library build string so the server can tell which
                    // client made the request.
                    HttpResponse response = HttpTransfer.getRequest(url, null, "NxDroid/" + NxCore.buildVersionString(""));

                    if (response.statusCode == 200) {
                        JSONObject obj = new JSONObject(response.body);
                        config = new ConfigInfo();
                        // opt* lookups never throw on absent keys: a missing string gives "", a
                        // missing companyid gives 0, and the boolean falls back to true.
                        config.name = obj.optString("name");
                        config.endpoint = obj.optString("endpoint");
                        config.companyId = obj.optInt("companyid");
                        config.versionTag = obj.optString("versiontag");
                        config.expirationDate = obj.optString("expiration_date");
                        config.startWithForegroundPriority = obj.optBoolean("startServiceWithBackgroundPriority",true);

                    } else {
                        config = null;
                        keyInvalid = true;
                    }
                } catch (Exception e) {
                    connectionFailed = true;
                    config = null;
                }
                return config;
            }

            @Override
            protected final Object doInBackground(Object[] p1) {
                return fetchConfig();
            }

            @Override
            protected final void onPostExecute(Object result) {
                final ConfigInfo info = (ConfigInfo) result;
                if (info != null) {
                    companyDialog = new CompanyConfirmDialog(getContext(), info.name);
                    // Both handlers must be set before show(), because
                    // CompanyConfirmDialog.onCreate hands onOk and onCancel to its buttons at
                    // creation time.
                    companyDialog.onOk
                            = new Runnable() {
                        @Override
                        public void run() {
                            // The preferences are written inside NxCore.runSynchronized, the same
                            // call run() uses for its own config check. commit() writes them
                            // synchronously.
                            NxCore.runSynchronized(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferences prefs = getContext().getSharedPreferences("NxSettingsPrefs", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor prefsEditor = prefs.edit();
                                    prefsEditor.putString("server_end_point", info.endpoint);
                                    prefsEditor.putInt("server_company_id", info.companyId);
                                    prefsEditor.putString("server_version_tag", info.versionTag);
                                    prefsEditor.putString("server_expiration_date", info.expirationDate);
                                    prefsEditor.putBoolean("start_service_with_foreground_priority",info.startWithForegroundPriority);
                                    prefsEditor.commit();
                                    companyDialog.cancel();
                                    codeDialog.cancel();
                                }
                            });
                            // Called after runSynchronized returns, so the service is launched
                            // only once the save step has been handed off.
                            startService();
                        }
                    };
                    // Declining keeps the code dialog open and resets it to IDLE, so the user can
                    // type another code.
                    companyDialog.onCancel = new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(ProgressBar.GONE);
                            errorText.setVisibility(ProgressBar.GONE);
                            okButton.setEnabled(true);
                            state = InitState.IDLE;
                            companyDialog.cancel();
                        }
                    };
                    companyDialog.show();
                } else {
                    // keyInvalid is checked before connectionFailed, so a non-200 reply is always
                    // reported as an invalid key.
                    if (keyInvalid)
                        errorText.setText("The key is invalid");
                    else if (connectionFailed)
                        errorText.setText("Connection problems");
                    else
                        errorText.setText("Error");
                    errorText.setVisibility(TextView.VISIBLE);
                    progressBar.setVisibility(ProgressBar.GONE);
                    okButton.setEnabled(true);
                    state = InitState.IDLE;
                }
            }

            @Override
            protected final void onPreExecute() {
                // Runs on the UI thread before doInBackground, showing the spinner and hiding any
                // earlier error.
                progressBar.setVisibility(ProgressBar.VISIBLE);
                errorText.setVisibility(TextView.GONE);
            }

            @Override
            protected final void onProgressUpdate(Object[] values) {
            }
        }

        /**
         * Plain holder carrying the parsed JSON fields from the background thread to
         * onPostExecute.
         */
        public final class ConfigInfo {
            public String name;
            public String endpoint;
            public int companyId;
            public String versionTag;
            public String expirationDate;
            public boolean startWithForegroundPriority;
        }
    }

    /**
     * Shows the company name from the fetched config with OK and cancel buttons, whose actions the
     * caller supplies through onOk and onCancel.
     */
    final class CompanyConfirmDialog extends AlertDialog {

        String company;
        Runnable onOk;
        Runnable onCancel;

        protected CompanyConfirmDialog(Context context, String company) {
            super(context);
            this.company = company;
        }

        @Override
        protected final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout dialogLayout = new LinearLayout(getContext());
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics());
            dialogLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialogLayout.setOrientation(LinearLayout.VERTICAL);
            dialogLayout.setPadding(margin, margin, margin, margin);
            dialogLayout.setGravity(Gravity.CENTER);
            dialogLayout.setBackgroundColor(0xFF2C2C2C);

            TextView title = new TextView(getContext());
            title.setTextSize(15);
            title.setText("Please confirm the company is: " + company);
            title.setTextColor(Color.WHITE);

            // createButton captures these Runnables now, so a value assigned after the dialog is
            // created has no effect on the buttons.
            ViewGroup okButton = createButton(getContext(), "ok", onOk);
            ViewGroup cancelButton = createButton(getContext(), "cancel", onCancel);

            dialogLayout.addView(title);

            LinearLayout buttonBar = new LinearLayout(getContext());
            buttonBar.setOrientation(LinearLayout.HORIZONTAL);
            buttonBar.setGravity(Gravity.CENTER);
            buttonBar.addView(okButton);
            buttonBar.addView(cancelButton);

            dialogLayout.addView(buttonBar);
            setContentView(dialogLayout);
            setTitle("Universal");
            setCancelable(false);
            // Cleared here for the same reason as in the code dialog, so this window can take
            // focus as well.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    /**
     * The receiver is registered before the service starts so the started broadcast cannot arrive
     * before anyone is listening. When no service is started, the receiver is removed again and
     * the listener gets a failure.
     */
    final synchronized void startService() {
        // Created first so that nxDroid.appContext, used below to build and start the intent, is
        // available.
        NxDroid.createSharedInstance(context.getApplicationContext());
        BroadcastReceiver receiver = new ServiceStartReceiver(listener);
        IntentFilter filter = new IntentFilter();
        filter.addAction("NxService.NXSERVICE_STARTED");
        // The started broadcast is this app's own: from Android 13 on the receiver says it is not
        // exported, as the platform requires for targetSdk 34.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }

        NxDroid nxDroid = NxDroid.sharedInstance();
        NxCore c = NxCore.getInstance();

        ComponentName com = null;
        // On devices below API 14 nothing is started, com stays null, and the failure branch below
        // runs.
        if (!NxCore.isSdkAtLeast14()) {
            if (c != null && c.appContext != null)
                c.appContext.logger.log("NxActivity abort: device not compatible");
        } else {
            if (c != null && c.appContext != null)
                c.appContext.logger.log("NxActivity: connect");
            Intent intent = new Intent();
            intent.setClassName(nxDroid.appContext, NxDroidService.class.getName());
            // From Android O onward, a service started from the background has to be started as a
            // foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                com = nxDroid.appContext.startForegroundService(intent);
            }
            else{
                com = nxDroid.appContext.startService(intent);
            }
        }

        // A null ComponentName from startService or startForegroundService means the service was
        // not found, so no broadcast will come.
        if (com == null) {
            context.unregisterReceiver(receiver);
            listener.onFailedInitialization();
        }
    }

    /**
     * One-shot receiver: it reports success and unregisters itself on the first matching
     * broadcast.
     */
    private final class ServiceStartReceiver extends BroadcastReceiver {

        private final InitializationListener listener;

        public ServiceStartReceiver(InitializationListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only intents whose package is set to this app's own package name are accepted; a
            // broadcast sent without setPackage is ignored.
            if (intent != null && context.getPackageName().equals(intent.getPackage())) {
                String action = intent.getAction();
                if (action != null && action.equals("NxService.NXSERVICE_STARTED")) {
                    // Permissions are checked before the listener hears of success, so the
                    // listener sees them already checked.
                    NxCore.getInstance().permissions.checkPermissions();
                    listener.onSuccessfulInitialization(NxDroid.sharedInstance());
                    context.unregisterReceiver(this);
                }
            }
        }

    }

    /**
     * The whole decision runs inside NxCore.runSynchronized, the same wrapper used when a fetched
     * config is saved.
     */
    @Override
    public final void run() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences("NxSettingsPrefs", Context.MODE_PRIVATE);
                String oldEndpoint = prefs.getString("last_server_end_point_in_nxconfig", null);
                // An endpoint in NxConfig takes priority and is copied into preferences below,
                // overwriting any config saved from a code.
                boolean configInApp = !NxConfig.ServerEndPoint.equals("");
                boolean configAvailable = !prefs.getString("server_end_point", "").equals("");
                boolean configChanged = !NxConfig.ServerEndPoint.equals(oldEndpoint);
                // without an endpoint in NxConfig, ask for a code unless a matching one is already stored
                final boolean showCodeEntry = (!configInApp && !configAvailable) || (!configInApp && configAvailable && configChanged);
                // The code dialog needs an Activity window. For a Service or Application context
                // the code path cannot run and initialization fails at once.
                boolean isUI = context instanceof Activity;
                if (showCodeEntry) {
                    if (isUI) {
                        Activity a = (Activity) context;
                        codeDialog = new CodeEntryDialog(a);
                        codeDialog.show();
                    } else {
                        listener.onFailedInitialization();
                    }
                } else {
                    // Copying NxConfig into the same keys the code flow writes means later readers
                    // need to look in only one place.
                    if (configInApp) {
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putString("server_end_point", NxConfig.ServerEndPoint);
                        prefsEditor.putInt("server_company_id", NxConfig.ServerCompanyId);
                        prefsEditor.putString("server_version_tag", NxConfig.versionTag);
                        prefsEditor.putString("server_expiration_date", NxConfig.expirationDate);
                        prefsEditor.putBoolean("start_service_with_foreground_priority",NxConfig.StartServiceWithForegroundPriority);
                        prefsEditor.commit();
                    }

                    startService();
                }
            }
        };

        NxCore.runSynchronized(r);
    }

    /**
     * Values for the state field: IDLE allows a code to be submitted, BUSY blocks it while a fetch
     * or confirmation is pending.
     */
    static final class InitState {
        public static final int IDLE = 1;
        public static final int BUSY = 2;
        private static final int[] STATES = new int[]{IDLE, BUSY};

        protected InitState() {
        }
    }

    /**
     * Builds a tappable black box with a centered label, sized in dp, and runs action when the
     * finger lifts.
     */
    final ViewGroup createButton(Context context, String title, final Runnable action) {
        final Resources r = context.getResources();
        // Converts dp to pixels for the screen density and truncates, e.g. at density 2.0, 12dp
        // gives 24px of padding and 8dp gives 16px of margin.
        int buttonPadding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, r.getDisplayMetrics()));
        int buttonMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics()));

        LinearLayout btnLayout = new LinearLayout(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        lp.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);

        btnLayout.setLayoutParams(lp);

        btnLayout.setOrientation(LinearLayout.HORIZONTAL);
        btnLayout.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        btnLayout.setBackgroundColor(Color.BLACK);
        btnLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                // Returning true on ACTION_DOWN claims the gesture, so the matching ACTION_UP or
                // ACTION_CANCEL is delivered to this listener.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundColor(Color.rgb(170, 180, 45));
                    view.invalidate();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.setBackgroundColor(Color.BLACK);
                    view.invalidate();
                    // The action runs on any ACTION_UP; the lift position is not checked against
                    // the button bounds.
                    action.run();
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // the finger slid off the button: reset its state
                    view.setBackgroundColor(Color.BLACK);
                    view.invalidate();
                }
                return false;
            }
        });

        TextView label = new TextView(context);
        label.setText(title);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.WHITE);
        btnLayout.addView(label);

        return btnLayout;
    }
}
