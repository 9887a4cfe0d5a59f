package com.facebook.share.model;

import android.net.Uri;

/**
 * Stand-in (stubs/) for the Facebook SDK's ShareLinkContent: a shared link; the stand-in dialog shares nothing.
 */
public final class ShareLinkContent extends ShareContent {

    private ShareLinkContent() {
    }

    public static final class Builder {

        public Builder() {
        }

        public Builder setContentUrl(Uri contentUrl) {
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent();
        }
    }
}
