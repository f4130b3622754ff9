package ch.dorlevan.nxdroid.core.util.ril;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.Method;

import ch.dorlevan.nxdroid.core.util.StringTable;
import ch.dorlevan.util.Strings;

/** Sends data request to the Ril interface */
public final class RilRequester {
    /** Class that allows to decode specific strings */
    private StringTable decoder;

    /** Receives a reference to the Ril factory */
    private Object factory;

    public RilRequester() {
        // Initialize members
        this.decoder = new StringTable();
        // factory stays null when the lookup below fails; sendRequest then returns 0 without
        // trying anything.
        this.factory = null;

        // Try to obtain a reference to the Ril interface
        try {
            // Get factory
            Class<?> factoryType = Class.forName(StringTable.lookup("aitp"));
            Log.d("NxDroid", "Get Factory");
            Method factoryAccessor = factoryType.getDeclaredMethod(StringTable.lookup("gdp"));
            // The method is invoked with a null target, so it must be static. Any reflection
            // failure is only logged and leaves factory null.
            this.factory = factoryAccessor.invoke(null);
            Log.d("NxDroid", "Get Default");
        }
        catch (Exception ex) {
            Log.d("NxDroid", String.valueOf(ex.getMessage()));
        }
    }

    /**
     * Sends a data request.
     * @param mode The RILRequestMode
     * @return 1 for success, 0 for fail
     */
    public final int sendRequest(int mode) {
        // Check if factory is present
        if (this.factory == null) {
            Log.d("NxDroid", "No object");
            return 0;
        }

        // Reply of the request
        Message reply = null;

        // Send the request
        try {
            // Start handler thread
            RilHandlerThread replyHandler = new RilHandlerThread();
            // start() blocks until the handler exists, so replyHandler.handler can be used on the
            // next lines.
            replyHandler.start();
            Log.d("NxDroid", "Start Handler");

            // Build request
            byte[] requestData = Strings.hexToBytes("1801" + "0005" + "0" + mode);

            // Invoke request
            Method factoryCommand = factory.getClass().getDeclaredMethod(StringTable.lookup("iorrr"), byte[].class, Message.class);
            // The reply Message carries what 18000, the only code waitForReply accepts. For mode 3
            // the request hex above is 1801000503.
            factoryCommand.invoke(factory, requestData, replyHandler.handler.obtainMessage(18000));
            Log.d("NxDroid", "invokeRequest");

            // Wait for reply
            reply = replyHandler.waitForReply();

            // End thread
            Looper replyLooper = replyHandler.getLooper();
            // getLooper() returns null once the thread has ended. Quitting ends the reply thread,
            // so each call leaves none running.
            if (replyLooper != null) {
                replyLooper.quit();
            }
            replyHandler.handler = null;
        }
        catch (Exception ex) {
            Log.d("NxDroid", String.valueOf(ex.getMessage()));
        }
        // Null means no reply came within the five-second wait or a step above threw. The content
        // of a reply is never checked.
        if (reply == null) {
            Log.d("NxDroid", "Fail");
            return 0;
        }

        Log.d("NxDroid", "Success");
        return 1;
    }
}
