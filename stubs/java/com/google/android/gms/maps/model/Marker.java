package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps library's Marker: a point on the map (drawn as a dot by the plain
 * MapView); each change redraws the map.
 */
public final class Marker {

    private LatLng mPosition;
    private float mRotation;

    // called on every change: redraws the map
    private final Runnable mOnChange;

    /**
     * Made by GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options, Runnable onChange) {
        mPosition = options.mPosition;
        mRotation = options.mRotation;
        mOnChange = onChange;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mOnChange.run();
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
        mOnChange.run();
    }
}
