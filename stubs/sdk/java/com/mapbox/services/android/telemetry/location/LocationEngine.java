package com.mapbox.services.android.telemetry.location;

/**
 * Stand-in (stubs/) for the Mapbox telemetry library's LocationEngine: a source of fixes that can be switched
 * on and off.
 */
public abstract class LocationEngine {

    public abstract void activate();

    public abstract void deactivate();
}
