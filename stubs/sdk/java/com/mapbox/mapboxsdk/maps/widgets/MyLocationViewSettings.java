package com.mapbox.mapboxsdk.maps.widgets;

/**
 * Stand-in (stubs/) for the Mapbox Android SDK's MyLocationViewSettings: takes the app's settings; nothing is
 * rendered.
 */
public class MyLocationViewSettings {

    public MyLocationViewSettings() {
    }

    public void setPadding(int left, int top, int right, int bottom) {
    }

    public void setForegroundTintColor(int color) {
    }

    public void setAccuracyTintColor(int color) {
    }

    public void setAccuracyAlpha(int alpha) {
    }
}
