// Stand-in for Google Play services' client API (not on these machines): receives fused locations.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
