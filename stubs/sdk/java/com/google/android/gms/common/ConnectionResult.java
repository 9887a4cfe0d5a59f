package com.google.android.gms.common;

/**
 * Stand-in (stubs/) for Google Play services' ConnectionResult: the outcome of a connection or availability
 * check. The stand-in client never fails, so only SUCCESS is used.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;
}
