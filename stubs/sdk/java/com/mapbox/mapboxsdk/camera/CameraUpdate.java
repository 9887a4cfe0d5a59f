package com.mapbox.mapboxsdk.camera;

/**
 * Stand-in (stubs/) for the Mapbox Android SDK's CameraUpdate: the camera position to move to.
 */
public final class CameraUpdate {

    private final CameraPosition cameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }
}
