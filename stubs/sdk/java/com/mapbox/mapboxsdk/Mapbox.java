package com.mapbox.mapboxsdk;

import android.content.Context;

/**
 * Stand-in (stubs/) for the Mapbox Android SDK's Mapbox entry point: getInstance keeps the access token and
 * returns the one instance; nothing else is set up.
 */
public final class Mapbox {

    private static Mapbox instance;

    private final String accessToken;

    private Mapbox(String accessToken) {
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null || !accessToken.equals(instance.accessToken)) {
            instance = new Mapbox(accessToken);
        }
        return instance;
    }
}
