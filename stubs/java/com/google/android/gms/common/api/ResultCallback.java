// Stand-in for Google Play services (not the real library): only what this app calls.
package com.google.android.gms.common.api;

/**
 * Receives the result of a PendingResult.
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
