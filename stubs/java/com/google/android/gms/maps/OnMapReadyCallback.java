package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps library's OnMapReadyCallback: receives the map once it can be used.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
