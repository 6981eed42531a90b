// Stand-in for Google Play services (not the real library): only what this app calls.
package com.google.android.gms.common;

/**
 * Result of a connection attempt. The stand-in always connects, so only SUCCESS is used.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
