// Stand-in for Google Play services (not the real library): only what this app calls.
package com.google.android.gms.maps.model;

/**
 * A marker image, recorded as the drawable resource it was made from.
 */
public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * For tests: the drawable resource id passed to BitmapDescriptorFactory.fromResource.
     */
    public int getResourceId() {
        return resourceId;
    }
}
