package com.mapbox.mapboxsdk.constants;

/**
 * Stand-in (stubs/) for the Mapbox Android SDK's MyLocationTracking modes.
 */
public final class MyLocationTracking {

    public static final int TRACKING_NONE = 0x00000000;
    public static final int TRACKING_FOLLOW = 0x00000004;

    private MyLocationTracking() {
    }
}
