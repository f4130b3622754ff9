// Stand-in for Google Play services' client API (not on these machines): a map that keeps what it is given and answers plainly.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Nothing is drawn: the map keeps its markers, tile overlays, listeners, camera and UI settings,
 * computes its projection with Web Mercator, fetches the visible tiles of its overlays as a map
 * would (asking again later for a tile its provider could not give yet), and turns taps on its
 * view into marker, info window and map clicks. Camera moves take effect at once (animateCamera
 * does not animate) and report onCameraIdle on the main looper.
 * The my-location layer listens to LocationManager's GPS and network providers.
 */
public final class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    /** The zoom range of this map; camera changes outside it are clamped. */
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private static final String TAG = "GoogleMap";

    private final Context context;
    private final float density;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();

    /** The markers on the map, oldest first (drawn last on top). */
    final List<Marker> markers = Collections.synchronizedList(new ArrayList<Marker>());
    /** The tile overlays on the map, oldest first. */
    final List<TileLayer> tileLayers = new CopyOnWriteArrayList<TileLayer>();
    private int nextMarkerId;
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private boolean idlePending;

    InfoWindowAdapter infoWindowAdapter;
    OnCameraIdleListener onCameraIdleListener;
    OnInfoWindowClickListener onInfoWindowClickListener;
    OnMapClickListener onMapClickListener;
    OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    OnMyLocationChangeListener onMyLocationChangeListener;

    private boolean myLocationEnabled;
    private Location myLocation;
    private android.location.LocationListener myLocationListener;

    private FrameLayout frame;
    private ImageButton myLocationButton;
    private View infoWindow;
    Marker infoWindowMarker;

    GoogleMap(Context context, GoogleMapOptions options) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
        if (options != null) {
            uiSettings.apply(options);
        }
    }

    // ---- camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition p = update.move.from(camera);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, p.zoom));
        float tilt = Math.max(0f, Math.min(90f, p.tilt));
        float bearing = ((p.bearing % 360f) + 360f) % 360f;
        camera = new CameraPosition(p.target, zoom, tilt, bearing);
        cameraChanged();
    }

    /** Same as moveCamera: the camera jumps to its end position. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        int width = frame != null && frame.getWidth() > 0 ? frame.getWidth() : Math.round(256 * density);
        int height = frame != null && frame.getHeight() > 0 ? frame.getHeight() : Math.round(256 * density);
        return new Projection(camera, width, height, density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Reports onCameraIdle once for the changes made before the main looper runs, and fetches tiles. */
    void cameraChanged() {
        synchronized (this) {
            if (idlePending) {
                return;
            }
            idlePending = true;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleMap.this) {
                    idlePending = false;
                }
                for (TileLayer layer : tileLayers) {
                    fetchVisibleTiles(layer);
                }
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    // ---- markers and overlays

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        Marker marker;
        synchronized (this) {
            marker = new Marker("m" + nextMarkerId++, options, markers);
        }
        markers.add(marker);
        return marker;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        final TileLayer layer = new TileLayer(options.getTileProvider());
        layer.retry = new Runnable() {
            @Override
            public void run() {
                fetchVisibleTiles(layer);
            }
        };
        tileLayers.add(layer);
        fetchVisibleTiles(layer);
        return new TileOverlay(new Runnable() {
            @Override
            public void run() {
                layer.clear();
                fetchVisibleTiles(layer);
            }
        });
    }

    /** Removes all markers and tile overlays; listeners and settings stay. */
    public void clear() {
        hideInfoWindow();
        markers.clear();
        for (TileLayer layer : tileLayers) {
            layer.clear();
        }
        tileLayers.clear();
    }

    private void fetchVisibleTiles(TileLayer layer) {
        if (!tileLayers.contains(layer) || layer.provider == null) {
            return;
        }
        int zoom = (int) Math.floor(camera.zoom);
        int n = 1 << zoom;
        LatLngBounds bounds = getProjection().getVisibleRegion().latLngBounds;
        int west = tileX(bounds.southwest.longitude, n);
        int east = tileX(bounds.northeast.longitude, n);
        int north = tileY(bounds.northeast.latitude, n);
        int south = tileY(bounds.southwest.latitude, n);
        // Across the 180th meridian the columns run from west to the end and on from 0.
        int columns = west <= east ? east - west + 1 : n - west + east + 1;
        for (int i = 0; i < columns; i++) {
            for (int y = north; y <= south; y++) {
                layer.fetch((west + i) % n, y, zoom);
            }
        }
    }

    private static int tileX(double longitude, int n) {
        return Math.min(n - 1, (int) Math.floor((longitude + 180.0) / 360.0 * n));
    }

    private static int tileY(double latitude, int n) {
        double rad = Math.toRadians(latitude);
        double y = (1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * n;
        return Math.max(0, Math.min(n - 1, (int) Math.floor(y)));
    }

    /** The tiles fetched for one overlay, keyed "x.y.zoom"; fetching runs on one background thread. */
    static final class TileLayer {
        private static final ExecutorService FETCHER = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "GoogleMap tiles");
                t.setDaemon(true);
                return t;
            }
        });

        final TileProvider provider;
        final Map<String, Tile> tiles = new ConcurrentHashMap<String, Tile>();
        private final Set<String> requested = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        private volatile int generation;
        /** Fetches the visible tiles again; run on the main looper after retryDelay when a tile was null. */
        Runnable retry;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private long retryDelay = RETRY_MS;
        private boolean retryPending;
        private static final long RETRY_MS = 500;

        TileLayer(TileProvider provider) {
            this.provider = provider;
        }

        void clear() {
            generation++;
            tiles.clear();
            requested.clear();
            synchronized (this) {
                retryDelay = RETRY_MS;
            }
        }

        /** As a map retries a tile its provider could not give yet: once at a time, the delay doubling up to a minute. */
        private synchronized void retryLater() {
            if (retryPending || retry == null) {
                return;
            }
            retryPending = true;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (TileLayer.this) {
                        retryPending = false;
                    }
                    retry.run();
                }
            }, retryDelay);
            retryDelay = Math.min(retryDelay * 2, 60000);
        }

        void fetch(final int x, final int y, final int zoom) {
            final String key = x + "." + y + "." + zoom;
            if (tiles.containsKey(key) || !requested.add(key)) {
                return;
            }
            final int fetchGeneration = generation;
            FETCHER.execute(new Runnable() {
                @Override
                public void run() {
                    Tile tile = null;
                    try {
                        tile = provider.getTile(x, y, zoom);
                    } catch (RuntimeException e) {
                        Log.w(TAG, "tile provider failed for " + key, e);
                    }
                    // A tile fetched before clearTileCache is dropped; a null tile is asked for again later.
                    if (fetchGeneration == generation) {
                        if (tile != null) {
                            tiles.put(key, tile);
                        }
                        requested.remove(key);
                        if (tile == null) {
                            retryLater();
                        }
                    }
                }
            });
        }
    }

    // ---- listeners

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.onCameraIdleListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.onInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        this.onMyLocationButtonClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        this.onMyLocationChangeListener = listener;
    }

    // ---- my location

    /**
     * Needs a location permission, as LocationManager does. Enabling starts from the newest last
     * known fix of the GPS and network providers.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (enabled) {
            android.location.LocationListener listener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    updateMyLocation(this, location);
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
            };
            List<String> all = manager.getAllProviders();
            Location newest = null;
            try {
                for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    if (!all.contains(provider)) {
                        continue;
                    }
                    manager.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper());
                    Location last = manager.getLastKnownLocation(provider);
                    if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                        newest = last;
                    }
                }
            } catch (SecurityException e) {
                manager.removeUpdates(listener);
                throw e;
            }
            myLocationListener = listener;
            myLocationEnabled = true;
            if (newest != null) {
                final Location first = newest;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (myLocation == null) {
                            updateMyLocation(myLocationListener, first);
                        }
                    }
                });
            }
        } else {
            manager.removeUpdates(myLocationListener);
            myLocationListener = null;
            myLocationEnabled = false;
            myLocation = null;
        }
        updateMyLocationButton();
    }

    private void updateMyLocation(android.location.LocationListener from, Location location) {
        if (!myLocationEnabled || from != myLocationListener) {
            return;
        }
        myLocation = location;
        if (onMyLocationChangeListener != null) {
            onMyLocationChangeListener.onMyLocationChange(location);
        }
    }

    /** The location the my-location layer shows, or null when it is off or has no fix yet. */
    public Location getMyLocation() {
        return myLocation;
    }

    void myLocationButtonClicked() {
        if (onMyLocationButtonClickListener != null && onMyLocationButtonClickListener.onMyLocationButtonClick()) {
            return;
        }
        if (myLocation != null) {
            animateCamera(CameraUpdateFactory.newLatLng(new LatLng(myLocation.getLatitude(), myLocation.getLongitude())));
        }
    }

    private void updateMyLocationButton() {
        if (myLocationButton != null) {
            myLocationButton.setVisibility(myLocationEnabled ? View.VISIBLE : View.GONE);
        }
    }

    // ---- the view of a SupportMapFragment

    void attach(FrameLayout frame) {
        this.frame = frame;
        myLocationButton = new ImageButton(frame.getContext());
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setContentDescription("My Location");
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLocationButtonClicked();
            }
        });
        frame.addView(myLocationButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        updateMyLocationButton();
        // A map that has loaded reports its camera as idle.
        cameraChanged();
    }

    void detach() {
        hideInfoWindow();
        frame = null;
        myLocationButton = null;
    }

    /**
     * A tap on a marker (its pin reaching 48dp up from its position, 24dp to each side; the newest
     * marker wins) centres the camera on it and opens its info window; a tap elsewhere closes the
     * info window and is a map click.
     */
    void tap(float x, float y) {
        Projection projection = getProjection();
        float halfWidth = 24 * density;
        float pinHeight = 48 * density;
        Marker hit = null;
        synchronized (markers) {
            for (int i = markers.size() - 1; i >= 0 && hit == null; i--) {
                Marker marker = markers.get(i);
                Point p = projection.toScreenLocation(marker.getPosition());
                if (Math.abs(x - p.x) <= halfWidth && y <= p.y && y >= p.y - pinHeight) {
                    hit = marker;
                }
            }
        }
        if (hit != null) {
            showInfoWindow(hit);
            animateCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
            return;
        }
        hideInfoWindow();
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    /** The adapter's window, else its contents, else the title and snippet; a click on it is an info window click. */
    void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        if (frame == null) {
            return;
        }
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (view == null) {
            if (marker.getTitle() == null) {
                return;
            }
            TextView text = new TextView(frame.getContext());
            text.setText(marker.getSnippet() != null ? marker.getTitle() + "\n" + marker.getSnippet() : marker.getTitle());
            text.setBackgroundColor(Color.WHITE);
            int padding = Math.round(8 * density);
            text.setPadding(padding, padding, padding, padding);
            view = text;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInfoWindowClickListener != null) {
                    onInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        infoWindow = view;
        infoWindowMarker = marker;
    }

    void hideInfoWindow() {
        if (infoWindow != null && frame != null) {
            frame.removeView(infoWindow);
        }
        infoWindow = null;
        infoWindowMarker = null;
    }
}
