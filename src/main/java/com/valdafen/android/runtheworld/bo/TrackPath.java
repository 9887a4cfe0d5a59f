/*
 * Collects TrackPoints under a name and a diff string, starting with an empty, growable point
 * list, walked and startAt at 0.0, and tracked false.
 */
package com.valdafen.android.runtheworld.bo;

import java.util.ArrayList;
import java.util.List;

public class TrackPath {
    public List<TrackPoint> trackPoints;
    public double walked;
    public double startAt;
    public String name;
    public boolean tracked;
    public String diff;
    public TrackPath(String mName, String mDiff)
    {
        trackPoints = new ArrayList<>();
        walked = 0.0;
        startAt = 0.0;
        tracked = false;
        name =  mName;
        diff = mDiff;
    }
}
