package com.mapbox.mapboxsdk.offline;

/**
 * Stand-in (stubs/) for the Mapbox Android SDK's OfflineRegionDefinition: what area an offline region covers.
 */
public interface OfflineRegionDefinition {
}
