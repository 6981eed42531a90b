// Stand-in for Google Play services (not the real library): only what this app calls.
package com.google.android.gms.maps.model;

/**
 * Where the map's camera points, and its zoom level.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
