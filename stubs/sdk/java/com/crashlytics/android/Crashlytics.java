package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in (stubs/) for the Crashlytics kit: reports nothing.
 */
public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
