// Stand-in for Google Play services' client API (not on these machines): builds the parameter maps of analytics hits.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class HitBuilder<T extends HitBuilder> {
        private final Map<String, String> params = new HashMap<String, String>();

        protected HitBuilder() {
        }

        /** A null value leaves the parameter out. */
        @SuppressWarnings("unchecked")
        public final T set(String paramName, String paramValue) {
            if (paramName != null) {
                if (paramValue != null) {
                    params.put(paramName, paramValue);
                } else {
                    params.remove(paramName);
                }
            }
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }

    /** An event hit: "&t" is "event". */
    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }
    }
}
