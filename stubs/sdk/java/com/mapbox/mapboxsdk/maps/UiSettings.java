package com.mapbox.mapboxsdk.maps;

/**
 * Stand-in (stubs/) for the Mapbox Android SDK's UiSettings: takes the app's settings; nothing is rendered.
 */
public final class UiSettings {

    UiSettings() {
    }

    public void setLogoEnabled(boolean enabled) {
    }

    public void setAttributionEnabled(boolean enabled) {
    }
}
