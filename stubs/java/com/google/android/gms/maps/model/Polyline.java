package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps library's Polyline: a line through points (drawn straight, with its
 * colour and width in pixels, by the plain MapView). getPoints returns a copy; setPoints replaces
 * the points and redraws the map.
 */
public final class Polyline {

    private List<LatLng> mPoints;
    private final boolean mVisible;
    private final int mColor;
    private final float mWidth;

    // called on every change: redraws the map
    private final Runnable mOnChange;

    /**
     * Made by GoogleMap.addPolyline.
     */
    public Polyline(PolylineOptions options, Runnable onChange) {
        mPoints = new ArrayList<>(options.mPoints);
        mVisible = options.mVisible;
        mColor = options.mColor;
        mWidth = options.mWidth;
        mOnChange = onChange;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
        mOnChange.run();
    }

    public boolean isVisible() {
        return mVisible;
    }

    public int getColor() {
        return mColor;
    }

    public float getWidth() {
        return mWidth;
    }
}
