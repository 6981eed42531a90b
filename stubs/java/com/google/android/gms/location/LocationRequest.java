// Stand-in for Google Play services (not the real library): only what this app calls.
package com.google.android.gms.location;

/**
 * A request for location updates with the default settings; the stand-in asks LocationManager for
 * every fix its providers report.
 */
public final class LocationRequest {

    public static LocationRequest create() {
        return new LocationRequest();
    }
}
