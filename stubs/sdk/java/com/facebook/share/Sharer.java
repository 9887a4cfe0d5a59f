package com.facebook.share;

/**
 * Stand-in (stubs/) for the Facebook SDK's Sharer and its Result.
 */
public interface Sharer {

    final class Result {

        public Result() {
        }
    }
}
