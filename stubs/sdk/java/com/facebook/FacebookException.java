package com.facebook;

/**
 * Stand-in (stubs/) for the Facebook SDK's FacebookException.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
