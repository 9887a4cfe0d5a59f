package com.mapbox.mapboxsdk.maps;

/**
 * Stand-in (stubs/) for the Mapbox Android SDK's TrackingSettings: takes the app's settings; nothing is rendered.
 */
public final class TrackingSettings {

    TrackingSettings() {
    }

    public void setMyLocationTrackingMode(int mode) {
    }

    public void setMyBearingTrackingMode(int mode) {
    }

    public void setDismissAllTrackingOnGesture(boolean dismiss) {
    }
}
