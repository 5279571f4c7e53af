/*
 * Loads a typeface from the app's assets by file name and caches it under that name through soft
 * references shared by all callers.
 */
package com.brirefen.app.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class FontUtils {
	
    private static final Hashtable<String, SoftReference<Typeface>> fontCache = new Hashtable<String,SoftReference<Typeface>>();	

    public static Typeface getTypeFace(Context context, String name) {
    	Typeface tf = null;
        synchronized(fontCache){
            // A cleared soft reference counts as a miss, so the font is loaded again and its entry
            // replaced.
            if(fontCache.get(name) != null && fontCache.get(name).get() != null){
                tf = fontCache.get(name).get();
            } else {                
                tf = Typeface.createFromAsset(context.getAssets(), name);
                fontCache.put(name, new SoftReference<Typeface>(tf));
            }
        }

        return tf;
    }

}
