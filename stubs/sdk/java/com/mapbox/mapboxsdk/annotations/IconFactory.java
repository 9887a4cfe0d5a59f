package com.mapbox.mapboxsdk.annotations;

import android.content.Context;

/**
 * Stand-in (stubs/) for the Mapbox Android SDK's IconFactory: fromResource makes an Icon that keeps the
 * resource id; no bitmap is decoded.
 */
public final class IconFactory {

    private IconFactory() {
    }

    public static IconFactory getInstance(Context context) {
        return new IconFactory();
    }

    public Icon fromResource(int resourceId) {
        return new Icon(resourceId);
    }
}
