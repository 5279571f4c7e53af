package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps library's MarkerOptions: the settings a Marker starts with.
 */
public final class MarkerOptions {

    BitmapDescriptor mIcon;
    boolean mFlat;
    LatLng mPosition;
    float mRotation;

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        mFlat = flat;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        mRotation = rotation;
        return this;
    }
}
