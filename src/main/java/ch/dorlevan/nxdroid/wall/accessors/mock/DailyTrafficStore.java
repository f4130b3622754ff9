/*
 * Serves mock traffic figures from values held by the mock manager. Daily totals come from a JSON
 * array string under DAILY_TRAFFIC_DATA. That string is parsed lazily into a list whose last entry
 * is the day of the manager's current time, and it is parsed again only when the string changes.
 * getTotalTraffic maps each date to a list index by counting whole days back from that current
 * day, and getTodayTraffic builds on it. Per-app figures come from a second JSON array and only
 * for the package named under PROCESS_NAME; the remaining queries return null.
 */
package ch.dorlevan.nxdroid.wall.accessors.mock;

import ch.dorlevan.nxdroid.wall.mock.MockManager;
import ch.dorlevan.nxdroid.wall.model.AppUsage;
import ch.dorlevan.nxdroid.wall.model.SignalStats;
import ch.dorlevan.nxdroid.wall.connector.TrafficSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DailyTrafficStore implements TrafficSource {
    /**
     * Traffic per day, oldest first, with the last index standing for the day of the mock current
     * time; null until loadDailyTraffic first runs.
     */
    private ArrayList<Integer> dailyTraffic;
    private MockManager holder;
    /**
     * The JSON string the list was last built from, compared so that an unchanged value is not
     * parsed again.
     */
    private String lastJson = null;

    public DailyTrafficStore(MockManager mockManager) {
        this.holder = mockManager;
    }

    /**
     * Truncates both the mock current time and the date to local midnight (fields 11 to 14 are
     * hour of day, minute, second and millisecond), rounds the gap to whole days and counts that
     * many back from the last index. With 90 entries, today gives 89 and yesterday gives 88. A
     * date older than the list gives a negative index. Returns 0 while the list is null.
     */
    private int dayIndex(Date date) {
        int index = 0;
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(this.holder.getCurrentTime());
        instance.set(11, 0);
        instance.set(12, 0);
        instance.set(13, 0);
        instance.set(14, 0);
        Calendar instance2 = Calendar.getInstance();
        instance2.setTimeInMillis(date.getTime());
        instance2.set(11, 0);
        instance2.set(12, 0);
        instance2.set(13, 0);
        instance2.set(14, 0);
        // 8.64E7 is milliseconds per day, and adding 0.5 rounds, so a 23- or 25-hour day across a
        // daylight-saving change still counts as one day. Example: a gap of 172800000 ms gives 2.0
        // + 0.5, truncated to 2. A date one day ahead gives -0.5, which the cast truncates to 0,
        // so it maps to today's index.
        int daysBack = (int) ((instance.getTimeInMillis() - instance2.getTimeInMillis()) / 8.64E7f + 0.5f);
        if (this.dailyTraffic != null) {
            index = (this.dailyTraffic.size() - 1) - daysBack;
        }
        return index;
    }

    /**
     * Builds the list right-aligned: a three-element array [5,7,9] becomes 87 zeros followed by 5,
     * 7 and 9, so the last array element is today. An array longer than 90 gets no padding and
     * keeps all its elements.
     */
    private void loadDailyTraffic() {
        String json = (String) this.holder.getValue("DAILY_TRAFFIC_DATA");
        if (json != null) {
            if (!json.equals(this.lastJson)) {
                this.lastJson = json;
                int length = 0;
                JSONArray jSONArray = null;
                try {
                    jSONArray = new JSONArray(json);
                    // A string that is not a JSON array leaves length at 0, so the list becomes 90
                    // zeros.
                    length = jSONArray.length();
                } catch (Exception e) {
                }
                // the oldest days are padded with zeros so the list always covers 90 days
                int padding = 90 - length;
                this.dailyTraffic = new ArrayList<>(90);
                for (int i3 = 0; i3 < padding; i3++) {
                    this.dailyTraffic.add(0);
                }
                for (int i4 = 0; i4 < length; i4++) {
                    int value = 0;
                    try {
                        // optInt gives 0 for an element that cannot be read as a number.
                        value = jSONArray.optInt(i4);
                    } catch (Exception e2) {
                    }
                    this.dailyTraffic.add(Integer.valueOf(value));
                }
                return;
            }
            return;
        }
        // With no data under the key, an existing list is kept; otherwise the list starts as 90
        // zeros, so every total comes out as 0.
        if (this.dailyTraffic == null) {
            this.dailyTraffic = new ArrayList<>(90);
            for (int i7 = 0; i7 < 90; i7++) {
                this.dailyTraffic.add(0);
            }
        }
    }

    /**
     * Passes one calendar day before the mock current time and the current time itself to
     * getTotalTraffic. Through dayIndex this sums two entries, yesterday's and today's (indices 88
     * and 89 of a 90-entry list).
     */
    @Override
    public long getTodayTraffic() {
        loadDailyTraffic();
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(this.holder.getCurrentTime());
        Date time = instance.getTime();
        // Field 5 is the day of month; adding -1 moves back one calendar day, rolling over month
        // and year ends.
        instance.add(5, -1);
        return getTotalTraffic(instance.getTime(), time);
    }

    @Override
    public SignalStats getRecentStats(Long seconds) {
        return null;
    }

    @Override
    public AppUsage getTopApp(Date date, Date date2) {
        return null;
    }

    /**
     * Ignores both dates. Builds a result only when a JSON array is stored under
     * DAILY_PROCESS_INFO_FOR_PROCESS and the mock PROCESS_NAME equals packageName; otherwise
     * returns null. Each array object sets at most one field, with background cellular bytes down
     * checked before bytes up, and later objects overwrite values set by earlier ones.
     */
    @Override
    public AppUsage getAppByPackage(Date date, Date date2, String packageName) {
        AppUsage appUsage = null;
        try {
            JSONArray jSONArray = (JSONArray) this.holder.getValue("DAILY_PROCESS_INFO_FOR_PROCESS");
            String processName = (String) this.holder.getValue("PROCESS_NAME");
            if (jSONArray != null && processName != null && processName.equals(packageName)) {
                appUsage = new AppUsage();
                for (int i = 0; i < jSONArray.length(); i++) {
                    JSONObject jSONObject = jSONArray.getJSONObject(i);
                    if (jSONObject != null) {
                        if (jSONObject.has("BYTES_DOWN_BACKGROUND_CELLULAR")) {
                            appUsage.bytesDownBackgroundCellular = Long.valueOf(jSONObject.getLong("BYTES_DOWN_BACKGROUND_CELLULAR"));
                        } else if (jSONObject.has("BYTES_UP_BACKGROUND_CELLULAR")) {
                            appUsage.bytesUpBackgroundCellular = Long.valueOf(jSONObject.getLong("BYTES_UP_BACKGROUND_CELLULAR"));
                        }
                    }
                }
                return appUsage;
            }
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return appUsage;
        }
    }

    @Override
    public List<AppUsage> getAppTraffics(Date date, Date date2) {
        return null;
    }

    /**
     * Sums entries from the index of date through the index of date2, both inclusive, with the
     * range clipped to the list bounds. Example with 90 entries: five days ago and today give
     * indices 84 to 89, which is six entries. A window wholly older than the list, or one where
     * date falls after date2, sums to 0.
     */
    @Override
    public long getTotalTraffic(Date date, Date date2) {
        long total = 0;
        loadDailyTraffic();
        if (this.dailyTraffic != null) {
            int dayIndex = dayIndex(date);
            int dayIndex2 = dayIndex(date2);
            int max = Math.max(0, dayIndex);
            int min = Math.min(this.dailyTraffic.size() - 1, dayIndex2);
            total = 0;
            for (int i = max; i <= min; i++) {
                total += this.dailyTraffic.get(i).intValue();
            }
        }
        return total;
    }
}
