package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in (stubs/) for Google Play services' LocationServices: the location API and its fused provider.
 */
public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
