package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps library's BitmapDescriptorFactory: makes marker icons from drawable resources.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
