// Stand-in for Google Play services (not the real library): only what this app calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The fused location provider, handed on to android.location.LocationManager: the last location is
 * the GPS provider's last known fix, else the network provider's; updates come from a
 * LocationManager listener on both providers, forwarded to the LocationCallback. Without location
 * permission LocationManager throws SecurityException, as the real provider does.
 */
public class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final HashMap<LocationCallback, ArrayList<LocationListener>> registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = locationManager(client);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    /**
     * A null looper means the calling thread's looper.
     */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(client, callback);
        LocationManager locationManager = locationManager(client);
        ArrayList<LocationListener> listeners = new ArrayList<>();
        for (String provider : PROVIDERS) {
            if (!locationManager.getAllProviders().contains(provider)) {
                continue;
            }
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }
            };
            locationManager.requestLocationUpdates(provider, 0L, 0f, listener, looper);
            listeners.add(listener);
        }
        registrations.put(callback, listeners);
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationCallback callback) {
        ArrayList<LocationListener> listeners = registrations.remove(callback);
        if (listeners != null) {
            LocationManager locationManager = locationManager(client);
            for (LocationListener listener : listeners) {
                locationManager.removeUpdates(listener);
            }
        }
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }
}
