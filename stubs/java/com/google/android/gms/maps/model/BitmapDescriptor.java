package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps library's BitmapDescriptor: names a marker icon by its drawable
 * resource. The plain renderer draws markers as dots, so the icon is only kept.
 */
public final class BitmapDescriptor {

    final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}
