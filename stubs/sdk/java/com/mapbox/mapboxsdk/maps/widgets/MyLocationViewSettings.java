package com.mapbox.mapboxsdk.maps.widgets;

/**
 * Stand-in (stubs/) for the Mapbox Android SDK's MyLocationViewSettings: records the setters' values.
 */
public class MyLocationViewSettings {

    private int[] padding = new int[4];
    private int foregroundTintColor;
    private int accuracyTintColor;
    private int accuracyAlpha;

    public MyLocationViewSettings() {
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding = new int[]{left, top, right, bottom};
    }

    public int[] getPadding() {
        return padding;
    }

    public void setForegroundTintColor(int color) {
        foregroundTintColor = color;
    }

    public int getForegroundTintColor() {
        return foregroundTintColor;
    }

    public void setAccuracyTintColor(int color) {
        accuracyTintColor = color;
    }

    public int getAccuracyTintColor() {
        return accuracyTintColor;
    }

    public void setAccuracyAlpha(int alpha) {
        accuracyAlpha = alpha;
    }

    public int getAccuracyAlpha() {
        return accuracyAlpha;
    }
}
