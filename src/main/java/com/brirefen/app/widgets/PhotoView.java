package com.brirefen.app.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * ImageView that downloads and shows a picture from a URL. Lists and the home rotation pass
 * useCache true: their pictures come back often, so they are kept in a memory cache shared by all
 * PhotoViews. A result that arrives after the view was given another URL (a recycled row) is
 * dropped.
 */
public class PhotoView extends ImageView {
    private static final String TAG = "PhotoView";
    private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public interface OnPhotoLoadedListener {
        /** Called on the main thread with the picture shown, or null when loading failed. */
        void onPhotoLoaded(Bitmap bitmap);
    }

    private String mUrl;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageURL(final URL url, final boolean useCache, final OnPhotoLoadedListener listener) {
        final String key = url.toString();
        mUrl = key;
        Bitmap cached = useCache ? sCache.get(key) : null;
        if (cached != null) {
            setImageBitmap(cached);
            if (listener != null) listener.onPhotoLoaded(cached);
            return;
        }
        setImageDrawable(null);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    InputStream in = url.openStream();
                    try {
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "cannot load " + key + " : " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null && useCache) sCache.put(key, bitmap);
                if (!key.equals(mUrl)) return;
                if (bitmap != null) setImageBitmap(bitmap);
                if (listener != null) listener.onPhotoLoaded(bitmap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
