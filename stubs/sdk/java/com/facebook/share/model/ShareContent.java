package com.facebook.share.model;

import android.net.Uri;

/**
 * Stand-in (stubs/) for the Facebook SDK's ShareContent: content with the link it shares.
 */
public abstract class ShareContent {

    private final Uri contentUrl;

    protected ShareContent(Uri contentUrl) {
        this.contentUrl = contentUrl;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }
}
