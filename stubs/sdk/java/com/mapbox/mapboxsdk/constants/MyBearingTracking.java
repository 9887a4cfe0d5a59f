package com.mapbox.mapboxsdk.constants;

/**
 * Stand-in (stubs/) for the Mapbox Android SDK's MyBearingTracking modes.
 */
public final class MyBearingTracking {

    public static final int COMPASS = 0x00000004;
    public static final int GPS = 0x00000008;

    private MyBearingTracking() {
    }
}
