package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps library's GoogleMap: keeps the camera, markers and polylines of one
 * MapView and asks the view to redraw when any of them changes. No tiles, no location layer.
 */
public class GoogleMap {

    final List<Marker> mMarkers = new ArrayList<>();
    final List<Polyline> mPolylines = new ArrayList<>();
    CameraUpdate mCamera;

    // called on every change: redraws the view
    private final Runnable mOnChange;

    GoogleMap(Runnable onChange) {
        mOnChange = onChange;
    }

    /**
     * The stand-in draws no own-location layer: the app shows its own marker.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mOnChange.run();
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mOnChange);
        mPolylines.add(polyline);
        mOnChange.run();
        return polyline;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mOnChange);
        mMarkers.add(marker);
        mOnChange.run();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update;
        mOnChange.run();
    }
}
