package com.valdafen.android.runtheworld;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Entry point of the app's Glide API. The cast holds because GeneratedAppGlideModuleImpl makes
 * Glide build GlideRequests as its request managers.
 */
public final class GlideApp {

    private GlideApp() {
    }

    public static GlideRequests with(Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
