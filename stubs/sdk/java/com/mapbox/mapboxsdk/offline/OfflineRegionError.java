package com.mapbox.mapboxsdk.offline;

/**
 * Stand-in (stubs/) for the Mapbox Android SDK's OfflineRegionError: why a download failed. The stand-in
 * regions never fail, so nothing makes one.
 */
public class OfflineRegionError {

    private final String reason;
    private final String message;

    OfflineRegionError(String reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    public String getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }
}
