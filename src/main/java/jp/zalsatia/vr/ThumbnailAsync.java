/*
 * Each instance serves one load. loadImage, called on the UI thread, either decodes the cached
 * file there and sets it at once, or starts the task: doInBackground downloads and caches off the
 * UI thread, and onPostExecute sets the result back on the UI thread. An AsyncTask can be executed
 * only once, so each thumbnail request needs a new instance.
 */
package jp.zalsatia.vr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jp.dalrezo.sdk.Logger;

/**
 * Loads a thumbnail for id from <external files dir>/dalrezo_temp/<id>.jpg. If that file is missing,
 * it downloads the image, shrinks it to screen width and caches it there.
 */
public class ThumbnailAsync extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;
    String id;
    Context context;
    String netUrl;
    public ThumbnailAsync(Context _context, ImageView bmImage, String _id, String _netUrl) {
        this.bmImage = bmImage;
        this.id = _id;
        this.context = _context;
        this.netUrl = _netUrl;
    }

    public void loadImage(){

        File dir = new File(context.getExternalFilesDir(null) + "/dalrezo_temp/");
        if (dir.exists()) {
            File file = new File(dir.getAbsolutePath()+"/"+this.id+".jpg");
            if (file.exists()) {
                Logger.d("ストレージに保存されています。");
                // Decoding the cached file happens on the calling thread.
                Bitmap b = BitmapFactory.decodeFile(file.getPath());
                bmImage.setImageBitmap(b);
            }else{
                Logger.d("ストレージにまだ保存されてません。");
                this.execute(netUrl);
            }
        }else{
            // A new directory cannot hold a cached file yet, so the download starts at once.
            dir.mkdir();
            this.execute(netUrl);
        }
    }

    protected Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];
        Bitmap bitmap = null;
        //画面幅を取得
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        try {
            //Get the bitmap from the online URL
            InputStream in = new URL(urldisplay).openStream();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
            //画面幅より大きい画像は画面幅まで縮小
            float scale = (float)bitmap.getWidth()/(float)metrics.widthPixels;

            if (scale > 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scale), (int) (bitmap.getHeight() / scale), false);
            }
        }catch (Exception e) {
            Logger.e(e.getMessage());
            return bitmap;
        }
        try {
            File dir = new File(context.getExternalFilesDir(null) + "/dalrezo_temp/");
            FileOutputStream out = new FileOutputStream(new File(dir, this.id+".jpg"));
            // A false result from compress is turned into an exception so the catch below removes
            // the file.
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            if (!compressed) {
                throw new IOException("compress failed");
            }
        } catch (Exception e) {
            // A file left half written would be decoded on later loads instead of a download.
            new File(context.getExternalFilesDir(null) + "/dalrezo_temp/", this.id + ".jpg").delete();
            try {
                Log.e("Error", "" + e.toString());
            } catch (Exception e2) {
                Logger.e(e2.getMessage());
            }
        }

        // The bitmap is returned for display even when saving it failed.
        return bitmap;
    }

    protected void onPostExecute(Bitmap result) {
        bmImage.setImageBitmap(result);

    }
}
