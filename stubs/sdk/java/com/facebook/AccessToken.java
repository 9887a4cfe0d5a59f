package com.facebook;

/**
 * Stand-in (stubs/) for the Facebook SDK's AccessToken: the device's signed-in token is whatever
 * setCurrentAccessToken last set (none at first). Tokens here do not expire.
 */
public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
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
        return false;
    }
}
