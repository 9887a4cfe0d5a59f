package com.facebook;

import java.util.Date;

/**
 * Stand-in (stubs/) for the Facebook SDK's AccessToken: the device's signed-in token is whatever
 * setCurrentAccessToken last set (none at first). A token made from the string alone never expires.
 */
public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final Date expires;

    public AccessToken(String token) {
        this(token, new Date(Long.MAX_VALUE));
    }

    public AccessToken(String token, Date expires) {
        this.token = token;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
