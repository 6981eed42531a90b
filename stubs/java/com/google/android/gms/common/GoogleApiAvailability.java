// Stand-in for Google Play services (not the real library): only what this app calls.
package com.google.android.gms.common;

import android.content.Context;

/**
 * Answers that Google Play services is available: the stand-in stands in for it on every device.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
