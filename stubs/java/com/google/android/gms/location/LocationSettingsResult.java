// Stand-in for Google Play services (not the real library): only what this app calls.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

/**
 * Result of SettingsApi.checkLocationSettings.
 */
public final class LocationSettingsResult {
    private final Status status;

    public LocationSettingsResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
