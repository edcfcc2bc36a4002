/*
 * Downloads a bitmap from a URL on a background thread and sets it on one ImageView. loadImage
 * first looks in a static map with weak keys that all instances share.
 */
package jp.zalsatia.vr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.WeakHashMap;

public class ImageAsync extends AsyncTask<String, Void, Bitmap> {

	private static WeakHashMap<String,Bitmap> memCache = new WeakHashMap<String,Bitmap>();
	ImageView bmImage;

	public ImageAsync(ImageView bmImage) {
		this.bmImage = bmImage;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		String urldisplay = urls[0];
		// Any failure, such as a bad URL or I/O error, leaves this null, and onPostExecute then
		// clears the view's image.
		Bitmap bitmap = null;
		try {
			InputStream in = new URL(urldisplay).openStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		bmImage.setImageBitmap(result);
	}
	public void loadImage(String url) {
		if (memCache.get(url) != null) {
			bmImage.setImageBitmap(memCache.get(url));
		} else {
			// An AsyncTask instance can run only once, so each load needs a new ImageAsync.
			this.execute(url);
		}
	}
}
