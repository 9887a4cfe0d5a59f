/*
 * Pairs a map LatLng with a walked value, the kind of entry held in TrackPath's list.
 */
package com.valdafen.android.runtheworld.bo;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class TrackPoint {
    public LatLng position;
    public double walked;
    public TrackPoint(LatLng mPosition, double mWalked)
    {
        position = mPosition;
        walked = mWalked;
    }
}
