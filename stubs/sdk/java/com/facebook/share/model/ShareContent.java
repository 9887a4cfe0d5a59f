package com.facebook.share.model;

/**
 * Stand-in (stubs/) for the Facebook SDK's ShareContent: what a share dialog shares.
 */
public abstract class ShareContent {
}
