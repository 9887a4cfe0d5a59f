package com.mapbox.mapboxsdk.maps;

/**
 * Stand-in (stubs/) for the Mapbox Android SDK's OnMapReadyCallback.
 */
public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
