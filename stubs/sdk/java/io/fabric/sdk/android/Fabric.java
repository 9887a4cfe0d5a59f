package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in (stubs/) for Fabric: with() accepts the kits and starts nothing.
 */
public class Fabric {

    private static final Fabric INSTANCE = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
