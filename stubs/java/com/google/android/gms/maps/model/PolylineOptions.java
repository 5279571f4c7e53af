package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps library's PolylineOptions: the points and look a Polyline starts with.
 */
public final class PolylineOptions {

    final List<LatLng> mPoints = new ArrayList<>();
    boolean mGeodesic;
    boolean mVisible = true;
    int mColor = 0xFF000000;
    float mWidth = 10f;

    public PolylineOptions add(LatLng point) {
        mPoints.add(point);
        return this;
    }

    /**
     * Only stored here: this stub's Polyline draws straight segments, while the library bends
     * geodesic lines along great circles.
     */
    public PolylineOptions geodesic(boolean geodesic) {
        mGeodesic = geodesic;
        return this;
    }

    public PolylineOptions visible(boolean visible) {
        mVisible = visible;
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }
}
