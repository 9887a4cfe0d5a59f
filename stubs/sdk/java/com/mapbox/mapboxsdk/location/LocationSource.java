package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.services.android.telemetry.location.LocationEngine;

/**
 * Stand-in (stubs/) for the Mapbox Android SDK 5.0's LocationSource: getLocationEngine gives a location engine
 * whose activate/deactivate are accepted and do nothing (fixes reach the app through the location service).
 */
public class LocationSource extends LocationEngine {

    private LocationSource() {
    }

    public static LocationEngine getLocationEngine(Context context) {
        return new LocationSource();
    }

    @Override
    public void activate() {
    }

    @Override
    public void deactivate() {
    }
}
