/*
 * Turns the mock.json text into a MockConfig for MockManager. parseFile reads the file into one
 * string, then parseConfig checks that version, monitors, initData and inputs exist and that
 * version is at most 1, fills optional settings with defaults, and builds the monitor flags,
 * initial data and the ordered list of timed inputs. parseData and parseEvents turn JSON arrays
 * into maps and typed events, and parseDate reads date strings into epoch milliseconds. The static
 * longKeys list is shared state that parseConfig resets and parseData consults.
 */
package ch.dorlevan.nxdroid.wall.mock;

import android.annotation.SuppressLint;
import android.text.format.DateUtils;

import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.persistence.SettingsStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Parser for the mock.json configuration
 */
public final class MockParser {

	/**
	 * Keys whose values parseData reads as long; refilled at the start of each parseConfig, so
	 * parseData relies on parseConfig having run first.
	 */
	private static List<String> longKeys = new ArrayList<String>();
	private static List<String> doubleKeys = new ArrayList<String>();

	/**
	 * Returns defaultValue unchanged when label is absent; otherwise parses the text with the
	 * pattern below in the default time zone and returns epoch milliseconds, rethrowing parse
	 * failures as JSONException.
	 */
	@SuppressLint("SimpleDateFormat")
	private static long parseDate(JSONObject jsonObject, long defaultValue, String label) throws JSONException {
		// the given date will be parsed with the following format : yyyy-MM-dd HH:mm:ss
		if (jsonObject.has(label)) {

			SimpleDateFormat dm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date date;
					date = dm.parse(jsonObject.getString(label));
					defaultValue = date.getTime();
			} catch (ParseException e) {
				throw new JSONException("Invalid date format for "+label+" param. Must be \"yyyy-MM-dd HH:mm:ss\". " + e.getMessage());
			} catch (JSONException e1) {
				throw new JSONException("Error retrieving the current date. " + e1.getMessage());
			}
		}
		return defaultValue;
	}

	/**
	 * Reads the whole file as UTF-8, joining lines without line breaks, which JSON whitespace
	 * tolerates; the stream is closed in finally even when reading fails.
	 */
	public static MockConfig parseFile(File f) throws IOException, JSONException {
		FileInputStream fIn = new FileInputStream(f);
		String s = "";
		StringBuilder buf = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(fIn, "UTF-8"));

			while( (s = reader.readLine()) != null) {
				buf.append(s);
			}
		} finally {
			fIn.close();
		}

		return parseConfig(buf.toString());
	}

	@SuppressLint("DefaultLocale")
	private static MockConfig parseConfig(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		MockConfig mConfig = new MockConfig();
		longKeys.clear();
		longKeys.add("CELLULAR_MONTH_DATA_PLAN");
		longKeys.add("DATA_PLAN_WARNING_THRESHOLD");
		longKeys.add("MONTHLY_DATA_USAGE_TIMESTAMP");
		longKeys.add("WEEKLY_DATA_USAGE_TIMESTAMP");
		longKeys.add("MONTHLY_MOST_USED_APP_TIMESTAMP");
		longKeys.add("WEEKLY_MOST_USED_APP_TIMESTAMP");
		longKeys.add("WEEKLY_HIGH_BACKGROUND_TRAFFIC_TIMESTAMP");
		longKeys.add("FREE_STORAGE");
		longKeys.add("TOTAL_STORAGE");
		longKeys.add("DATA_CONSUMED");  
		longKeys.add("INSTALL_TIMESTAMP");
		longKeys.add("EVENT_TIMESTAMP");
		longKeys.add("NO_CONNECTIVITY_CHECK_TIME");
		longKeys.add("PREDICT_DATA_PLAN_USAGE_TIMESTAMP");
		longKeys.add("LAST_TIMESTAMP_FOREGROUND_PLAY_STORE");
		longKeys.add("LAST_BACKGROUND_BYTES_FOR_PLAY_STORE");
		doubleKeys.clear();
		// All four keys must be present before anything is read; a missing one aborts the whole
		// parse.
		if (!jsonObject.has("version")) {
			throw new JSONException("\"version\" is mandatory");
		}
		if (!jsonObject.has("monitors")) {
			throw new JSONException("\"monitors\" are mandatory");
		}
		if (!jsonObject.has("initData")) {
			throw new JSONException("\"initData\" is mandatory");
		}
		if (!jsonObject.has("inputs")) {
			throw new JSONException("\"inputs\" are mandatory");
		}
		int configVersion = jsonObject.getInt("version");
		mConfig.version = configVersion;
		// Versions above 1 are rejected; any other version, including 0 or negatives, passes, so
		// the block below always runs.
		if (1 < mConfig.version ) {
			throw new JSONException(String.format("The JSON version is %d but the Parser version expected was <= %d", mConfig.version, 1));
		}

		if (mConfig.version <= 1) {

			if (jsonObject.has("periodic")) {
				// Read as int but stored in a long; when absent the default period from
				// SettingsStore stays.
				mConfig.periodic = jsonObject.getInt("periodic");
			}
			mConfig.initDelay = jsonObject.optInt("initDelay");
			mConfig.periodicCheck = jsonObject.optInt("periodicCheck");

			// When absent, currentTime keeps the wall-clock time taken when MockConfig was
			// created.
			mConfig.currentTime = parseDate(jsonObject, mConfig.currentTime, "currentTime");
			// Created even without purgeCards, so callers always get a PurgeConfig with its own
			// defaults.
			mConfig.purgeConfig = new PurgeConfig();
			if (jsonObject.has("purgeCards")) {
				JSONObject purgeCards = jsonObject.getJSONObject("purgeCards");

				if (purgeCards.has("purgeThreshold")) {
					// optInt falls back to 100 only if the present value cannot be read as a
					// number.
					mConfig.purgeConfig.threshold = purgeCards.optInt("purgeThreshold", 100);
				}
				// purgePeriod is given in seconds and scaled to milliseconds, e.g. 3600 becomes
				// 3,600,000; without it the period is one day.
				if (purgeCards.has("purgePeriod")) {
					// this is in seconds
					mConfig.purgeConfig.period = purgeCards.optLong("purgePeriod") * 1000;
				} else {
					mConfig.purgeConfig.period = DateUtils.DAY_IN_MILLIS;
				}
				// Defaults to the mock currentTime here, whereas without purgeCards the timestamp
				// stays the real time at PurgeConfig creation.
				mConfig.purgeConfig.timestamp = parseDate(purgeCards, mConfig.currentTime, "purgeTimestamp");
			}

			// Task-killers configuration
			mConfig.taskKillersConfig = new TaskKillersConfig();
			if (jsonObject.has("taskKillersRefresh")) {
				JSONObject tkConfig = jsonObject.getJSONObject("taskKillersRefresh");
				if (tkConfig.has("refreshPeriod")) {
					// Unlike purgePeriod, refreshPeriod is taken as given with no scaling; the
					// one-day fallback applies only when the value is not numeric.
					mConfig.taskKillersConfig.refreshPeriod = tkConfig.optLong("refreshPeriod", DateUtils.DAY_IN_MILLIS);
				}
				if (tkConfig.has("extraTime")) {
					// When absent, extraTime keeps the random whole number of hours from 0 to 9
					// chosen in TaskKillersConfig, e.g. 3 gives 10,800,000 ms.
					mConfig.taskKillersConfig.extraTime = tkConfig.optLong("extraTime", new Random().nextInt(10) * DateUtils.HOUR_IN_MILLIS);
				}
			}

			// retrieve monitors
			mConfig.monitors = new HashMap<String, Boolean>();
			JSONArray monitors = jsonObject.getJSONArray("monitors");
			for (int j=0; j < monitors.length(); j++) {
				JSONObject monitor = monitors.getJSONObject(j);
				// Each monitor needs a string key and a boolean value; a repeated key keeps the
				// last value.
				String key = monitor.getString("key");
				Boolean value = monitor.getBoolean("value");
				mConfig.monitors.put(key, value);
			}

			// retrieve init data
			mConfig.initData = MockParser.parseData(jsonObject.getJSONArray("initData"));

			mConfig.inputs = new ArrayList<MockInput>();
			// retrieve inputs
			JSONArray inputs = jsonObject.getJSONArray("inputs");
			for (int i=0; i < inputs.length(); i++) {
				MockInput mInput = new MockInput();
				JSONObject input = inputs.getJSONObject(i);
				// offset is required and counted in seconds by MockManager; time stays 0 when the
				// input has no currentTime, which MockManager reads as no clock change.
				mInput.offset = input.getInt("offset");
				mInput.time = MockParser.parseDate(input, 0, "currentTime");
				// The data and events arrays are both required for each input.
				mInput.data = MockParser.parseData(input.getJSONArray("data"));
				mInput.events = MockParser.parseEvents(input.getJSONArray("events"));
				mConfig.inputs.add(mInput);
			}
		}


		return mConfig;
	}

	/**
	 * Builds a key-to-value map, empty for a null array. Keys in longKeys are coerced to long,
	 * others keep whatever type the JSON parser produced; a repeated key keeps its last value, and
	 * any failure is rethrown naming the index.
	 */
	private static HashMap<String, Object> parseData(JSONArray dataArray) throws JSONException {
		HashMap<String, Object> data = new HashMap<String, Object>();

		if(dataArray != null)
		{
			for (int i=0; i < dataArray.length(); i++)
			{
				try
				{
					JSONObject e = dataArray.getJSONObject(i);
					String key = e.getString("key");
					Object value = null;

					if(longKeys.contains(key)) {
						value = e.getLong("value");
					}
					else if (doubleKeys.contains(key)) {
						value = e.getDouble("value");
					}
					else {
						value = e.get("value");
					}
					data.put(key, value);
				}
				catch (JSONException el) {
					throw new JSONException("Error retrieving the value index " + i + " from array: " + el.getMessage());
				}
			}
		}
		return data;
	}

	private static ArrayList<MockEvent> parseEvents(JSONArray array) throws JSONException {
		ArrayList<MockEvent> events = new ArrayList<MockEvent>();

		for (int i=0; i < array.length(); i++) {
			JSONObject event = array.getJSONObject(i);

			MockEvent mEvent = new MockEvent();
			String eventName = event.getString("type");
			// Names map to EventType one to one except that 4gReached maps to _4gReached; an empty
			// or unrecognized name becomes EventType.Unknown.
			if(eventName != null && !eventName.isEmpty())
			{
				mEvent.type = (eventName.equals("DataPlanConfigured") ? EventType.DataPlanConfigured :
					(eventName.equals("SimCardChanged") ? EventType.SimCardChanged :
					(eventName.equals("BatteryDrainage") ? EventType.BatteryDrainage :
					(eventName.equals("LowStorage") ? EventType.LowStorage :
					(eventName.equals("CallFail") ? EventType.CallFail :
					(eventName.equals("CallDrop") ? EventType.CallDrop :
					(eventName.equals("PDPFail") ? EventType.PDPFail :
					(eventName.equals("PDPDrop") ? EventType.PDPDrop :
					(eventName.equals("4gReached") ? EventType._4gReached :
					(eventName.equals("NoConnectivity") ? EventType.NoConnectivity : 
					(eventName.equals("SpeedTestEnded") ? EventType.SpeedTestEnded :
					(eventName.equals("DataPlanAlert") ? EventType.DataPlanAlert : 
					(eventName.equals("OutOf4g") ? EventType.OutOf4g :
					(eventName.equals("ConnectivityTestEnded") ? EventType.ConnectivityTestEnded : 
					(eventName.equals("FirstTime") ? EventType.FirstTime : 
					(eventName.equals("AllCardsDisabled") ? EventType.AllCardsDisabled : 
					(eventName.equals("DataPlanThreshold") ? EventType.DataPlanThreshold :
					(eventName.equals("PackageInstalled") ? EventType.PackageInstalled :
					(eventName.equals("PackageUpdated") ? EventType.PackageUpdated :
					(eventName.equals("PackageRemoved") ? EventType.PackageRemoved :
					(eventName.equals("ServiceStateChanged") ? EventType.ServiceStateChanged :
					(eventName.equals("ForegroundProcessChanged") ? EventType.ForegroundProcessChanged :
						EventType.Unknown))))))))))))))))))))));
			}
			else{
				mEvent.type = EventType.Unknown;
			}
			// bundle is optional: optJSONArray gives null when it is missing, which parseData
			// turns into an empty map.
			mEvent.bundle = MockParser.parseData(event.optJSONArray("bundle"));

			events.add(mEvent);
		}

		return events;
	}

	/**
	 * Parsed scenario; fields not set by the file keep these defaults.
	 */
	public static final class MockConfig {
		public int version = 1;
		public long periodic = SettingsStore.DEFAULT_PERIOD_MS;
		public int periodicCheck = 0;
		public int initDelay = 0;
		public HashMap<String, Boolean> monitors;
		public HashMap<String, Object> initData;
		public ArrayList<MockInput> inputs;
		public long currentTime = System.currentTimeMillis();
		public PurgeConfig purgeConfig;
		public TaskKillersConfig taskKillersConfig;
	}

	public static final class TaskKillersConfig {
		public long refreshPeriod = DateUtils.DAY_IN_MILLIS;
		/**
		 * Picked once per instance: a random 0 to 9 hours in milliseconds.
		 */
		public long extraTime = new Random().nextInt(10) * DateUtils.HOUR_IN_MILLIS;
	}

	public static final class PurgeConfig {
		public int threshold = 100;
		public long period = DateUtils.DAY_IN_MILLIS;
		public long timestamp = System.currentTimeMillis();
	}

	/**
	 * One scripted step: offset in seconds after the previous step, data written into
	 * MockManager's values, events delivered, and time, where 0 means no clock change.
	 */
	public static final class MockInput {
		public int offset;
		public HashMap<String, Object> data;
		public ArrayList<MockEvent> events;
		public long time;
	}

	public static final class MockEvent {
		public EventType type;
		public HashMap<String, Object> bundle;
	}
}
