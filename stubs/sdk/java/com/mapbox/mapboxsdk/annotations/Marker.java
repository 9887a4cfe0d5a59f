package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Stand-in (stubs/) for the Mapbox Android SDK's Marker: a marker added to the map (position, icon).
 */
public final class Marker {

    private final LatLng position;
    private final Icon icon;

    public Marker(LatLng position, Icon icon) {
        this.position = position;
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public Icon getIcon() {
        return icon;
    }
}
