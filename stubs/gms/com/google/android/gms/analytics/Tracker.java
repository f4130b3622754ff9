// Stand-in for Google Play services' client API (not on these machines): a tracker that keeps the hits it is sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {
    private final String trackingId;
    /** Every hit sent, oldest first, each with the tracking id under "&tid". */
    final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (!hit.containsKey("&tid")) {
            hit.put("&tid", trackingId);
        }
        hits.add(Collections.unmodifiableMap(hit));
    }
}
