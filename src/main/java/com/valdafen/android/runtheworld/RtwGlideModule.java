package com.valdafen.android.runtheworld;

import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. It keeps Glide's defaults; com.bumptech.glide.GeneratedAppGlideModuleImpl
 * hands Glide to it.
 */
public final class RtwGlideModule extends AppGlideModule {
}
