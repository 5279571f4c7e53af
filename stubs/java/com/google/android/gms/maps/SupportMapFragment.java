package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the Google Maps library's SupportMapFragment: a support Fragment whose view is the
 * plain MapView stand-in (which needs no lifecycle calls but onDestroy).
 */
public class SupportMapFragment extends Fragment {

    private MapView mMapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapView = new MapView(inflater.getContext());
        mMapView.onCreate(savedInstanceState);
        return mMapView;
    }

    /**
     * Hands the map to the callback on the main thread; call it once the view is created.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        mMapView.getMapAsync(callback);
    }

    @Override
    public void onDestroyView() {
        mMapView.onDestroy();
        mMapView = null;
        super.onDestroyView();
    }
}
