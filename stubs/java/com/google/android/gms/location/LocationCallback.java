// Stand-in for Google Play services (not the real library): only what this app calls.
package com.google.android.gms.location;

/**
 * Receives the fixes of FusedLocationProviderApi.requestLocationUpdates.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
