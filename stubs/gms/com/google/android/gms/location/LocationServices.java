// Stand-in for Google Play services' client API (not on these machines): fused locations handed on from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new LocationManagerFusion();

    private LocationServices() {
    }

    /**
     * Fuses by registering with LocationManager's providers: GPS and network for high accuracy,
     * network (GPS when there is no network provider) for balanced or low power, and the passive
     * provider for no power. Fixes of all providers go to the one listener, at most one per
     * fastest interval. Callbacks run on the looper of the requesting thread (the main looper when
     * it has none). A listener whose client has disconnected is dropped at its next fix.
     */
    private static final class LocationManagerFusion implements FusedLocationProviderApi {
        private final Map<LocationListener, Registration> registrations = new HashMap<LocationListener, Registration>();

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            if (client == null || !client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            Registration registration = new Registration(client, manager, listener, request.getFastestInterval());
            synchronized (registrations) {
                Registration old = registrations.remove(listener);
                if (old != null) {
                    old.stop();
                }
                registrations.put(listener, registration);
            }
            boolean passive = request.getPriority() == LocationRequest.PRIORITY_NO_POWER;
            long minTime = passive ? request.getFastestInterval() : request.getInterval();
            for (String provider : providersFor(manager, request.getPriority())) {
                manager.requestLocationUpdates(provider, minTime, request.getSmallestDisplacement(), registration, looper);
            }
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            Registration old;
            synchronized (registrations) {
                old = registrations.remove(listener);
            }
            if (old != null) {
                old.stop();
            }
        }

        private static List<String> providersFor(LocationManager manager, int priority) {
            List<String> all = manager.getAllProviders();
            List<String> chosen = new ArrayList<String>();
            if (priority == LocationRequest.PRIORITY_NO_POWER) {
                if (all.contains(LocationManager.PASSIVE_PROVIDER)) {
                    chosen.add(LocationManager.PASSIVE_PROVIDER);
                }
                return chosen;
            }
            if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY && all.contains(LocationManager.GPS_PROVIDER)) {
                chosen.add(LocationManager.GPS_PROVIDER);
            }
            if (all.contains(LocationManager.NETWORK_PROVIDER)) {
                chosen.add(LocationManager.NETWORK_PROVIDER);
            } else if (chosen.isEmpty() && all.contains(LocationManager.GPS_PROVIDER)) {
                chosen.add(LocationManager.GPS_PROVIDER);
            }
            return chosen;
        }

        private final class Registration implements android.location.LocationListener {
            private final GoogleApiClient client;
            private final LocationManager manager;
            private final LocationListener listener;
            private final long fastestInterval;
            private long lastDeliveredMillis = Long.MIN_VALUE;
            private boolean stopped;

            Registration(GoogleApiClient client, LocationManager manager, LocationListener listener, long fastestInterval) {
                this.client = client;
                this.manager = manager;
                this.listener = listener;
                this.fastestInterval = fastestInterval;
            }

            void stop() {
                stopped = true;
                manager.removeUpdates(this);
            }

            @Override
            public void onLocationChanged(Location location) {
                if (stopped) {
                    return;
                }
                if (!client.isConnected()) {
                    synchronized (registrations) {
                        if (registrations.get(listener) == this) {
                            registrations.remove(listener);
                        }
                    }
                    stop();
                    return;
                }
                long now = android.os.SystemClock.elapsedRealtime();
                if (lastDeliveredMillis != Long.MIN_VALUE && now - lastDeliveredMillis < fastestInterval) {
                    return;
                }
                lastDeliveredMillis = now;
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }
    }
}
