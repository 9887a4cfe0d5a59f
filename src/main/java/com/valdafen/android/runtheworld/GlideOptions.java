package com.valdafen.android.runtheworld;

import com.bumptech.glide.request.RequestOptions;

/**
 * The app's request options type used by GlideRequest and GlideRequests; it adds nothing to
 * RequestOptions.
 */
final class GlideOptions extends RequestOptions {
}
