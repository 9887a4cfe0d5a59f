package com.mapbox.mapboxsdk.maps;

/**
 * Stand-in (stubs/) for the Mapbox Android SDK's TrackingSettings: records the setters' values.
 */
public final class TrackingSettings {

    private int myLocationTrackingMode;
    private int myBearingTrackingMode;
    private boolean dismissAllTrackingOnGesture = true;

    TrackingSettings() {
    }

    public void setMyLocationTrackingMode(int mode) {
        myLocationTrackingMode = mode;
    }

    public int getMyLocationTrackingMode() {
        return myLocationTrackingMode;
    }

    public void setMyBearingTrackingMode(int mode) {
        myBearingTrackingMode = mode;
    }

    public int getMyBearingTrackingMode() {
        return myBearingTrackingMode;
    }

    public void setDismissAllTrackingOnGesture(boolean dismiss) {
        dismissAllTrackingOnGesture = dismiss;
    }

    public boolean isDismissAllTrackingOnGesture() {
        return dismissAllTrackingOnGesture;
    }
}
