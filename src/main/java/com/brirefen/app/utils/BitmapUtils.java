package com.brirefen.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class BitmapUtils {
	private static final String TAG = "BitmapUtils";

	public static Bitmap getScaledBitmap(String path, Point size) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int angle = 0;

		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch(orientation){				
				case(ExifInterface.ORIENTATION_ROTATE_90):
					angle= 90;
					break;
				case(ExifInterface.ORIENTATION_ROTATE_180):
					angle = 180;
					break;
				case(ExifInterface.ORIENTATION_ROTATE_270):
					angle = 270;
					break;			
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		int targetW;
		int targetH;
		
		// Match the target orientation to the image's orientation.
		if (opts.outWidth>opts.outHeight) {
			targetW = Math.max(size.x, size.y);
			targetH = Math.min(size.x, size.y);
		}
		else { 
			targetW = Math.min(size.x, size.y);
			targetH = Math.max(size.x, size.y);
		}

		opts.inSampleSize = BitmapUtils.getSampleSize(opts, targetW, targetH);
		Log.d(TAG, "sample size : " + opts.inSampleSize);
		Bitmap bitmap;
		opts.inJustDecodeBounds = false;
		opts.inScaled = true;

		if (angle != 0) {
			Bitmap temp = BitmapFactory.decodeFile(path, opts);
			Matrix mtx = new Matrix();
			mtx.postRotate(angle, 0.5f*temp.getWidth(), 0.5f*temp.getHeight());
			bitmap = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), mtx, true);
		}
		else {
			bitmap = BitmapFactory.decodeFile(path, opts);
		}

		return bitmap;
	}

	/**
	 * Get the sample size of an image. It calculates an appropriate value for BitmapFactory.Options#inSampleSize
	 * @param options Instance of a BitmapFactory.Options that was read from the image bounds
	 * @param reqWidth Desired width that needs to be read into a bitmap
	 * @param reqHeight Desired height that needs to be read into a bitmap
	 * @return The appropriate inSampleSize for BitmapFactory.Options#inSampleSize
	 */
	public static int getSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int sampleSize = 1;
		final int height = options.outHeight;
		final int width = options.outWidth;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Largest power of two that keeps both dimensions larger than the
			// requested height and width.
			while ((halfHeight / sampleSize) > reqHeight && (halfWidth / sampleSize) > reqWidth) {
				sampleSize *= 2;
			}
		}
		
		return sampleSize;
	}

}
