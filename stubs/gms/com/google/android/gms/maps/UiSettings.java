// Stand-in for Google Play services' client API (not on these machines): which map controls and gestures are on.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled = true;
    private boolean compassEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    /** Applies the options that were set; unset ones keep their current value. */
    void apply(GoogleMapOptions options) {
        if (options.zoomControlsEnabled != null) {
            setZoomControlsEnabled(options.zoomControlsEnabled);
        }
        if (options.compassEnabled != null) {
            setCompassEnabled(options.compassEnabled);
        }
        if (options.tiltGesturesEnabled != null) {
            setTiltGesturesEnabled(options.tiltGesturesEnabled);
        }
        if (options.rotateGesturesEnabled != null) {
            setRotateGesturesEnabled(options.rotateGesturesEnabled);
        }
        if (options.mapToolbarEnabled != null) {
            setMapToolbarEnabled(options.mapToolbarEnabled);
        }
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGesturesEnabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }
}
