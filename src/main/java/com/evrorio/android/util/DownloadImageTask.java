/*
 * Fetches an image from a URL string on a background thread, decodes it into a bitmap and hands
 * the result to a callback on the main thread.
 */
package com.evrorio.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

	public static final String TAG = LogUtils.makeLogTag(DownloadImageTask.class);

	private final DownloadImageCallback callback;
	private final Bitmap placeholder;

	public DownloadImageTask(Bitmap placeholder, DownloadImageCallback callback) {
		this.callback = callback;
		this.placeholder = placeholder;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		// Only the first URL is read, and this line sits outside the try block.
		String url = urls[0];
		Bitmap background = null;

		try {
			URL imageUrl = new URL(url);

			URLConnection con= imageUrl.openConnection();

			Object response = con.getContent();
			// When the content is not a stream, the result stays null and the callback receives
			// null.
			if (response instanceof InputStream) {
				InputStream in = (InputStream) response;
				background = BitmapFactory.decodeStream(in);
				in.close();
			}

		} catch (Exception e) {
			// Any exception, such as a malformed URL or a network error, yields the placeholder
			// given at construction.
			background = this.placeholder;
		}

		return background;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// AsyncTask runs this on the main thread.
		this.callback.onDownloadFinished(bitmap);
	}

	public interface DownloadImageCallback {

		public void onDownloadFinished(Bitmap image);
	}
}
