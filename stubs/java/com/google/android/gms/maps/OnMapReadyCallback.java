// Stand-in for Google Play services (not the real library): only what this app calls.
package com.google.android.gms.maps;

/**
 * Receives the map once it is ready (SupportMapFragment.getMapAsync).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
