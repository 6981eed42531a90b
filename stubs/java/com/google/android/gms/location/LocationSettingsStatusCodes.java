// Stand-in for Google Play services (not the real library): only what this app calls.
package com.google.android.gms.location;

/**
 * Status codes of the location settings check.
 */
public final class LocationSettingsStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
}
