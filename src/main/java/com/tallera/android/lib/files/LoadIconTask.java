/*
 * Loads an icon off the main thread and shows it in an ImageView. doInBackground asks the
 * FileLoader for a stream and decodes it into a Bitmap; onPostExecute then sets it on the view.
 */
package com.tallera.android.lib.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Loads an icon through the FileLoader in the background and shows it in the image view.
 */
public class LoadIconTask extends AsyncTask<Object, Object, Bitmap> {

	private static final String TAG = "Tallera LoadIconTask";

	private Context context;
	private String path;
	private ImageView imageView;
	private FileLoader.RemoteListener remoteListener;

	public LoadIconTask(Context context, String path, ImageView imageView, FileLoader.RemoteListener remoteListener) {
		this.context = context;
		this.path = path;
		this.imageView = imageView;
		this.remoteListener = remoteListener;
	}

	@Override
	protected Bitmap doInBackground(Object... params) {
		Bitmap bitmap = null;
		try {
			// A null stream yields no bitmap. Any exception during loading or decoding is logged
			// and also yields null.
			InputStream is = FileLoader.getInstance().loadIconAsStream(context, path, remoteListener);
			if (is != null) {
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot load icon " + path + ": " + e.getMessage());
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// On failure the view is left unchanged, so it keeps whatever image it had before.
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
