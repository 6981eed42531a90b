// Stand-in for Google Play services (not the real library): only what this app calls.
package com.google.android.gms.common.api;

/**
 * Outcome of a call, as a status code.
 */
public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
