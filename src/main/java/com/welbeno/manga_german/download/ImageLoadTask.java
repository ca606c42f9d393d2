/*
 * Loads an image into an ImageView from three string arguments: URL, file name, and an optional
 * folder. It tries the stored file in the given folder, then in cacheDir, and downloads only when
 * both are missing. A download is read twice, first for bounds to pick a sample size and then to
 * decode, and the result is saved under the same name and folder. The view shows a loading image
 * while the task runs and a placeholder if no bitmap came out.
 */
package com.welbeno.manga_german.download;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.welbeno.manga_german.R;

import java.io.InputStream;
import java.net.URL;

public final class ImageLoadTask extends AsyncTask {
    private ImageView imageView;

    public ImageLoadTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected final void onPreExecute() {
        this.imageView.setImageResource(R.drawable.loading);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        String[] args = (String[]) params;
        String dir = "";
        if (args.length > 2) {
            dir = args[2];
        }
        Bitmap bitmap = AppUtils.loadThumbnail(args[1], dir);
        if (bitmap == null) {
            // A second lookup in cacheDir covers files saved there when the given folder had no
            // copy.
            bitmap = AppUtils.loadThumbnail(args[1], AppUtils.cacheDir);
        }
        if (bitmap != null) {
            return bitmap;
        }
        int width = 100;
        int height = 120;
        // A reference comparison, not equals: only the same String instance as coverDir keeps the
        // 100x120 thumbnail size.
        if (dir != AppUtils.coverDir) {
            // full-size images are decoded at up to twice the screen size
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
            width = displayMetrics.widthPixels << 1;
            height = displayMetrics.heightPixels << 1;
        }
        try {
            // Only spaces are encoded; other characters go into the URL unchanged.
            String url = args[0].replaceAll(" ", "%20");
            // The bounds decode consumes the stream, so a second connection is opened below for
            // the real decode.
            InputStream boundsStream = new URL(url).openStream();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(boundsStream, null, options);
            options.inSampleSize = AppUtils.calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            boundsStream.close();
            InputStream imageStream = new URL(url).openStream();
            bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();
            // With an empty folder argument, saveBitmap stores into cacheDir, where the next
            // call's lookup finds it.
            AppUtils.saveBitmap(bitmap, args[1], dir);
        } catch (Exception e) {
            Log.e("DownloadImageTask Error", e.getMessage());
            e.printStackTrace();
        }
        // Null when the download or decoding failed, which makes onPostExecute show the
        // placeholder.
        return bitmap;
    }

    @Override
    protected final void onPostExecute(Object result) {
        Bitmap bitmap = (Bitmap) result;
        if (bitmap != null) {
            this.imageView.setImageBitmap(bitmap);
        } else {
            this.imageView.setImageResource(R.drawable.placeholder);
        }
    }
}
