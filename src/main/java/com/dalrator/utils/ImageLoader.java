/*
 * DisplayImage records which URL each view wants, queues the load on one worker thread so loads
 * run one at a time in order, and posts the result back to the main thread. getBitmap uses the
 * cached file when one decodes, otherwise downloads, writing to the cache file first when the
 * cache is on.
 */
package com.dalrator.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from URLs into image views on a worker thread. With the file cache on, a picture
 * is downloaded once into the app's cache folder and read from there afterwards.
 */
public class ImageLoader {

	private static final String TAG = ImageLoader.class.getSimpleName();

	private final File mCacheDir;
	/**
	 * Weak keys let a discarded view be collected; only the latest URL per view is kept, so an
	 * earlier load for a reused view is dropped on arrival.
	 */
	private final Map<ImageView, String> mRequested = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context, boolean fileCache) {
		if (fileCache) {
			mCacheDir = new File(context.getCacheDir(), "images");
			mCacheDir.mkdirs();
		} else {
			mCacheDir = null;
		}
	}

	/**
	 * The picture is shown only if the view still asks for this URL when it arrives.
	 */
	public void DisplayImage(final String url, final ImageView imageView) {
		mRequested.put(imageView, url);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null && url.equals(mRequested.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		// The cache file is named by the MD5 of the URL, so one URL always maps to one file.
		File file = mCacheDir == null ? null : new File(mCacheDir, MD5Utils.MD5(url));
		if (file != null && file.exists()) {
			Bitmap cached = BitmapFactory.decodeFile(file.getPath());
			// A cached file that fails to decode falls through to a fresh download.
			if (cached != null) {
				return cached;
			}
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new java.net.URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream is = conn.getInputStream();
			Bitmap bitmap;
			if (file != null) {
				FileUtils.write(file, is);
				bitmap = BitmapFactory.decodeFile(file.getPath());
			} else {
				// Without a cache the stream is decoded directly and nothing is kept.
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			}
			conn.disconnect();
			return bitmap;
		} catch (Exception e) {
			// Any network or decode exception yields null, which DisplayImage treats as nothing to
			// show.
			Log.e(TAG, "failed to load " + url, e);
			return null;
		}
	}

	/**
	 * The bitmap as PNG bytes.
	 */
	public static byte[] bmpToBytearray(Bitmap bmp) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		return output.toByteArray();
	}
}
