/*
 * Detaches an image view's drawable, hands its bitmap back to the shared artwork manager when one
 * exists, then logs.
 */
package com.yahoo.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cytevel.javacore.logger.Log;

public class ViewUtil {
	private static final String TAG = ViewUtil.class.getSimpleName();

	public static final void releaseImageView (ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			// The view is cleared before the bitmap is released, so it no longer draws from it.
			imageView.setImageDrawable(null);

			if (drawable instanceof BitmapDrawable) {		
				// Only BitmapDrawable holds a cached bitmap; other drawables are not released.
				Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
				if (null != ArtworkManager.getInstance()) {
					ArtworkManager.getInstance().releaseBitmap(bitmap);
				}
			}
		}

		Log.i(TAG, "ImageView released");
	}
}
