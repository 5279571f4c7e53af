/*
 * Draws the live run on a Google map: a flat marker at the user's position, turned to its bearing,
 * and a blue line through the positions received. The fragment listens to the SessionModel
 * singleton from view creation to view destruction and asks for the map with getMapAsync.
 * onMapReady builds a new line seeded with the session's last location. Each later
 * onLocationChange moves the camera and the marker and appends one point. Location updates that
 * arrive before the map is ready are not kept.
 */
package com.brirefen.app.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.brirefen.app.R;
import com.brirefen.app.models.session.SessionModel;

import java.util.List;

/**
 * RunMapFragment : map fragment for run
 */

public class RunMapFragment extends SupportMapFragment implements OnMapReadyCallback, SessionModel.OnRunChangedListener {

    /**
     * map
     */
    private GoogleMap mGoogleMap;

    /**
     * user marker
     */
    private Marker mUserMarker;

    /**
     * user path
     */
    private Polyline mUserPath;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //add session listener
        SessionModel.getInstance().addListener(this);
        //init map
        getMapAsync(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SessionModel.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        //check location permission
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The call needs a location permission, hence the check; the built-in location dot is
            // kept off and the custom marker shows the user.
            mGoogleMap.setMyLocationEnabled(false);
        }
        // The route is drawn even before location is granted: the run asks for it while the map loads.
        // Clears earlier shapes when onMapReady runs again.
        mGoogleMap.clear();
        //last location
        Location location = SessionModel.getInstance().getLastLocation();
        //set polyline
        mUserPath = mGoogleMap.addPolyline(new PolylineOptions()
                .geodesic(true)
                .visible(true)
                .color(0xFF84BDFF)
                .width(10f));
        //last location
        if (location != null) {
            // Zoom 16 is used here and in onLocationChange, so the scale does not change between
            // the first fix and later ones.
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16));
            mUserMarker = createUserMarker(location);
            // The line gets its first point by reading, appending to and setting its point list,
            // the same way onLocationChange extends it.
            List<LatLng> polylinePoints = mUserPath.getPoints();
            polylinePoints.add(new LatLng(location.getLatitude(), location.getLongitude()));
            mUserPath.setPoints(polylinePoints);
        }
    }

    /**
     * create user marker
     *
     * @param location user location
     * @return user marker
     */
    private Marker createUserMarker(Location location) {
        // Flat keeps the icon lying on the map surface; rotation follows the fix's bearing, which
        // Location reports as 0 when it has none.
        return mGoogleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.run_map_marker))
                .flat(true)
                .position(new LatLng(location.getLatitude(), location.getLongitude()))
                .rotation(location.getBearing()));
    }

    @Override
    public void onRunChange() {

    }

    @Override
    public void onLocationChange(Location location) {
        if (location == null) {
            return;
        }
        //user position
        LatLng userPosition = new LatLng(location.getLatitude(), location.getLongitude());
        //update map
        if (mGoogleMap != null) {
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userPosition, 16));
            if (mUserMarker != null) {
                mUserMarker.setPosition(userPosition);
                mUserMarker.setRotation(location.getBearing());
            } else {
                mUserMarker = createUserMarker(location);
            }
            //add point to polyline
            if (mUserPath != null) {
                // One point is added per update, so the line grows with every fix for the whole
                // run.
                List<LatLng> polylinePoints = mUserPath.getPoints();
                polylinePoints.add(userPosition);
                mUserPath.setPoints(polylinePoints);
            }
        }
    }
}
