/*
 * Replays a scripted scenario from mock.json. The constructor parses the file, seeds values with
 * initData and schedules the first input on a daemon Timer. Each timer firing posts to the
 * Handler, whose runnable applies the input's data, may move the mock clock and run periodics,
 * delivers the input's events to the CardAgent, then drops the input and schedules the next, so
 * inputs run strictly one after another. getCurrentTime, getValue and putValue expose the mock
 * clock and data.
 */
package ch.dorlevan.nxdroid.wall.mock;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;

import ch.dorlevan.nxdroid.core.Constants;
import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardAgent;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.mock.MockParser.MockConfig;
import ch.dorlevan.nxdroid.wall.mock.MockParser.MockEvent;
import ch.dorlevan.nxdroid.wall.mock.MockParser.MockInput;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class MockManager{

    /**
     * Appended to the external storage directory in the constructor, so the file sits in a folder
     * named after Constants.appName.
     */
    private static final String MOCK_FILE_PATH = "/" + Constants.appName + "/mock.json";

    private final CardAgent wallLogic;
    private Timer timer;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the manager must be
     * built on a thread that has one; every input is applied on that thread.
     */
    private Handler handler = new Handler();
    public MockConfig config;
    private HashMap<String, Object> values;
    /**
     * Real-time mark that getCurrentTime measures from; reset whenever an input sets a new mock
     * time.
     */
    private long startRealtime = 0;

    public MockManager(CardAgent wallLogic) throws IOException, JSONException {
        this.wallLogic = wallLogic;
        timer = new Timer(true);
        String path = Environment.getExternalStorageDirectory() + MOCK_FILE_PATH;
        config = MockParser.parseFile(new File(path));

        values = new HashMap<String, Object>(config.initData);
        this.scheduleNextInput();
        this.startRealtime = SystemClock.elapsedRealtime();
    }

    /**
     * Inputs are consumed from the head of the list, so the next one is always index 0; its offset
     * counts in seconds from when the previous input was applied, e.g. offset 5 fires 5000 ms
     * later. With no inputs left the timer is cancelled.
     */
    private void scheduleNextInput() {
        if (!config.inputs.isEmpty()) {
            MockInput next = config.inputs.get(0);
            timer.schedule(new MockTimerTask(handler), next.offset * 1000);
        } else {
            timer.cancel();
        }
    }

    private final class MockTimerTask extends TimerTask {
        private Handler handler;

        public MockTimerTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public final void run() {
            synchronized(MockManager.class) {
                this.handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        MockInput input = config.inputs.get(0);

                        for (String key : input.data.keySet()) {
                            WallManager.log("Mock: change data (" + key + ": " + input.data.get(key) + ")");
                            values.put(key, input.data.get(key));
                        }

                        // A time of 0 means the input had no currentTime. Otherwise the mock clock
                        // jumps: 3 s later getCurrentTime returns input.time + 3000, and periodics
                        // run at once under the agent's lock.
                        if (input.time != 0) {
                            config.currentTime = input.time;
                            startRealtime = SystemClock.elapsedRealtime();
                            WallManager.log("Mock: change current time to " + SimpleDateFormat.getDateTimeInstance().format(new Date(input.time)));
                            CardAgent agent = wallLogic;
                            synchronized (agent.lock) {
                                agent.runPeriodics();
                            }
                        }

                        notifyEvents(input.events);

                        // Removed only after processing, so the head stays this input while it
                        // runs; scheduleNextInput then sees the following one.
                        config.inputs.remove(0);
                        scheduleNextInput();
                    }
                });
            }
        }
    }

    private void notifyEvents(ArrayList<MockEvent> events) {
        for (MockEvent event : events) {
            HashMap<String, Object> data = event.bundle;
            Bundle b = new Bundle();

            for (String key : data.keySet()) {
                Object value = data.get(key);

                // Only these six types reach the bundle; any other value is left out of it but
                // still shows in the log line below.
                if (value instanceof Long) {
                    b.putLong(key, (Long)value);
                } else if (value instanceof Integer) {
                    b.putInt(key, (Integer)value);
                } else if (value instanceof Double) {
                    b.putDouble(key, (Double)value);
                } else if (value instanceof Float) {
                    b.putFloat(key, (Float)value);
                } else if (value instanceof String) {
                    b.putString(key, (String)value);
                } else if (value instanceof Boolean) {
                    b.putBoolean(key, (Boolean)value);
                }
            }

            CardEvent evt = new CardEvent(event.type, b);
            wallLogic.deliver(evt);
            StringBuilder sb = new StringBuilder();
            sb.append("Mock: notify event ").append(event.type.toString());
            if (event.bundle.size() > 0) {
                sb.append("(");
            }
            for (Map.Entry<String, Object> e : event.bundle.entrySet()) {
                sb.append(e.getKey() + ": " + e.getValue() + ",");
            }
            if (event.bundle.size() > 0) {
                sb.append(")");
            }
            WallManager.log(sb.toString());
        }
    }

    /**
     * The configured time advanced by the real time elapsed since the last reset.
     */
    public final long getCurrentTime() {
        synchronized(MockManager.class) {
            return config.currentTime + (SystemClock.elapsedRealtime() - startRealtime);
        }
    }

    public final Object getValue(String key) {
        return values.get(key);
    }

    /**
     * Returns the previous value for the key, or null if there was none.
     */
    public final Object putValue(String key, Object value) {
        return values.put(key, value);
    }
}
