package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

/**
 * Stand-in for the Google Maps library's MapView: a plain renderer. It draws its GoogleMap over a
 * plain background, each polyline as a line and each marker as a dot, in Web Mercator projection
 * fitted to the camera (target and zoom, or bounds with padding). No tiles are drawn.
 */
public class MapView extends View {

    private static final int BACKGROUND = 0xFFE9E5DC;
    private static final int MARKER = 0xFF1A73E8;
    private static final int MARKER_EDGE = 0xFFFFFFFF;

    // zoom used when the bounds to fit are a single point
    private static final float POINT_ZOOM = 16;

    final GoogleMap mMap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private boolean mDestroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMap = new GoogleMap(new Runnable() {
            @Override
            public void run() {
                postInvalidate();
            }
        });
    }

    /**
     * Hands the map to the callback on the main thread, unless the view is destroyed by then.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    callback.onMapReady(mMap);
                }
            }
        });
    }

    // Lifecycle calls forwarded by the host: nothing is loaded or cached here, so only
    // onCreate and onDestroy matter (onDestroy drops callbacks still pending).

    public void onCreate(Bundle savedInstanceState) {
        mDestroyed = false;
    }

    public void onDestroy() {
        mDestroyed = true;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    // Web Mercator world units: x and y in 0..1, north at y 0
    private static double worldX(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    private static double worldY(LatLng p) {
        double lat = Math.toRadians(Math.max(-85, Math.min(85, p.latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
    }

    // pixels per world unit: the world is 256 dp wide at zoom 0
    private double zoomScale(float zoom) {
        return 256 * getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        CameraUpdate camera = mMap.mCamera;
        int w = getWidth();
        int h = getHeight();
        if (camera == null || w == 0 || h == 0) {
            return;
        }
        //camera centre and scale (pixels per world unit)
        LatLngBounds b = camera.mBounds;
        double cx = b != null ? (worldX(b.southwest) + worldX(b.northeast)) / 2 : worldX(camera.mTarget);
        double cy = b != null ? (worldY(b.southwest) + worldY(b.northeast)) / 2 : worldY(camera.mTarget);
        double scale = zoomScale(b != null ? POINT_ZOOM : camera.mZoom);
        if (b != null) {
            double dx = Math.abs(worldX(b.northeast) - worldX(b.southwest));
            double dy = Math.abs(worldY(b.northeast) - worldY(b.southwest));
            double sx = dx > 0 ? Math.max(1, w - 2 * camera.mPadding) / dx : Double.MAX_VALUE;
            double sy = dy > 0 ? Math.max(1, h - 2 * camera.mPadding) / dy : Double.MAX_VALUE;
            if (dx > 0 || dy > 0) {
                scale = Math.min(sx, sy);
            }
        }
        double left = cx - w / 2.0 / scale;
        double top = cy - h / 2.0 / scale;
        //route lines
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline polyline : mMap.mPolylines) {
            List<LatLng> points = polyline.getPoints();
            if (!polyline.isVisible() || points.size() < 2) {
                continue;
            }
            mPath.reset();
            for (int i = 0; i < points.size(); i++) {
                float x = (float) ((worldX(points.get(i)) - left) * scale);
                float y = (float) ((worldY(points.get(i)) - top) * scale);
                if (i == 0) {
                    mPath.moveTo(x, y);
                } else {
                    mPath.lineTo(x, y);
                }
            }
            mPaint.setColor(polyline.getColor());
            mPaint.setStrokeWidth(polyline.getWidth());
            canvas.drawPath(mPath, mPaint);
        }
        //marker dots
        float radius = 8 * getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.FILL);
        for (Marker marker : mMap.mMarkers) {
            float x = (float) ((worldX(marker.getPosition()) - left) * scale);
            float y = (float) ((worldY(marker.getPosition()) - top) * scale);
            mPaint.setColor(MARKER_EDGE);
            canvas.drawCircle(x, y, radius, mPaint);
            mPaint.setColor(MARKER);
            canvas.drawCircle(x, y, radius * 0.75f, mPaint);
        }
    }
}
