/*
 * Stand-in for Google Play services (sign-in and game servers are not rebuilt here): loads an
 * image through the content resolver and hands it over on the main looper.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;

public class ImageManager {

	public interface OnImageLoadedListener {
		void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
	}

	private final Context mContext;

	private ImageManager(Context context) {
		mContext = context;
	}

	public static ImageManager create(Context context) {
		return new ImageManager(context);
	}

	/** The listener gets a BitmapDrawable, or null when the image can't be read. */
	public void loadImage(final OnImageLoadedListener listener, final Uri uri) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onImageLoaded(uri, load(uri), true));
	}

	private Drawable load(Uri uri) {
		try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			return bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
		} catch (IOException e) {
			return null;
		}
	}
}
