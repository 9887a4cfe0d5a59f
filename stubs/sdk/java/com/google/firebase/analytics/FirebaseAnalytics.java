package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in (stubs/) for Firebase Analytics: events are accepted and dropped.
 */
public final class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static final class Param {
        public static final String ITEM_ID = "item_id";

        private Param() {
        }
    }

    public static final class Event {
        public static final String SIGN_UP = "sign_up";

        private Event() {
        }
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * The event and its params are dropped, unlike Firebase Analytics, which logs the event and
     * sends it to its backend later.
     */
    public void logEvent(String name, Bundle params) {
    }
}
