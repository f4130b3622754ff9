// Stand-in for Google Play services' client API (not on these machines): settings a SupportMapFragment reads from its "MapOptions" argument.
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

/** An option left unset (null) keeps the map's default. */
public final class GoogleMapOptions implements Parcelable {
    Boolean zOrderOnTop;
    Boolean zoomControlsEnabled;
    Boolean compassEnabled;
    Boolean tiltGesturesEnabled;
    Boolean rotateGesturesEnabled;
    Boolean mapToolbarEnabled;

    public GoogleMapOptions() {
    }

    public GoogleMapOptions zOrderOnTop(boolean zOrderOnTop) {
        this.zOrderOnTop = zOrderOnTop;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        this.compassEnabled = enabled;
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        this.tiltGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        this.rotateGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        this.mapToolbarEnabled = enabled;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        writeOption(out, zOrderOnTop);
        writeOption(out, zoomControlsEnabled);
        writeOption(out, compassEnabled);
        writeOption(out, tiltGesturesEnabled);
        writeOption(out, rotateGesturesEnabled);
        writeOption(out, mapToolbarEnabled);
    }

    // -1 unset, 0 false, 1 true
    private static void writeOption(Parcel out, Boolean value) {
        out.writeInt(value == null ? -1 : (value ? 1 : 0));
    }

    private static Boolean readOption(Parcel in) {
        int value = in.readInt();
        return value < 0 ? null : Boolean.valueOf(value == 1);
    }

    public static final Parcelable.Creator<GoogleMapOptions> CREATOR = new Parcelable.Creator<GoogleMapOptions>() {
        @Override
        public GoogleMapOptions createFromParcel(Parcel in) {
            GoogleMapOptions options = new GoogleMapOptions();
            options.zOrderOnTop = readOption(in);
            options.zoomControlsEnabled = readOption(in);
            options.compassEnabled = readOption(in);
            options.tiltGesturesEnabled = readOption(in);
            options.rotateGesturesEnabled = readOption(in);
            options.mapToolbarEnabled = readOption(in);
            return options;
        }

        @Override
        public GoogleMapOptions[] newArray(int size) {
            return new GoogleMapOptions[size];
        }
    };
}
