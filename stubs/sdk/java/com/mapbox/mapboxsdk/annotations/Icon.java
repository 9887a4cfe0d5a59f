package com.mapbox.mapboxsdk.annotations;

/**
 * Stand-in (stubs/) for the Mapbox Android SDK's Icon: keeps the drawable resource id it was made from.
 */
public final class Icon {

    private final int resourceId;

    Icon(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
