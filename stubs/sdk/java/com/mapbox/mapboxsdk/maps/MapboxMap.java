package com.mapbox.mapboxsdk.maps;

import android.location.Location;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.maps.widgets.MyLocationViewSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (stubs/) for the Mapbox Android SDK's MapboxMap: renders nothing and records what the app draws
 * (polylines, markers, camera) and its my-location listener so tests can read and call them.
 */
public class MapboxMap {

    public final List<Polyline> polylines = new ArrayList<>();
    public final List<Marker> markers = new ArrayList<>();
    public OnMyLocationChangeListener myLocationChangeListener;

    private final UiSettings uiSettings = new UiSettings();
    private final TrackingSettings trackingSettings = new TrackingSettings();
    private final MyLocationViewSettings myLocationViewSettings = new MyLocationViewSettings();

    private CameraPosition cameraPosition;

    MapboxMap() {
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public void setStyleUrl(String url) {
    }

    /**
     * The listener is dropped, so no marker click ever reaches the app, unlike the SDK, which
     * calls it when a marker is tapped.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /**
     * Ignored, unlike the SDK, which draws the user's location on the map and calls the
     * my-location listener as fixes arrive; here only a test calls that listener.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public TrackingSettings getTrackingSettings() {
        return trackingSettings;
    }

    public MyLocationViewSettings getMyLocationViewSettings() {
        return myLocationViewSettings;
    }

    /**
     * Moves the recorded camera at once. A position without a target keeps the current target, as on the map.
     */
    public void animateCamera(CameraUpdate update) {
        CameraPosition position = update.getCameraPosition();
        if (position.target == null && cameraPosition != null) {
            position = new CameraPosition.Builder()
                    .target(cameraPosition.target)
                    .zoom(position.zoom)
                    .build();
        }
        cameraPosition = position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options.getPoints());
        polylines.add(polyline);
        return polyline;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getIcon());
        markers.add(marker);
        return marker;
    }
}
