/*
 * Downloads an image from the URL given to the constructor, decodes it to a Bitmap in the
 * background, then passes it, or null, to the subclass's onDownloadComplete on the main thread.
 * The String params of execute are ignored, and a null or empty URL gives null without any network
 * access.
 */
package com.lge.ad.manager.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public abstract class IconRequest extends AsyncTask<String, Void, Bitmap> {

    private String mIconUrl;

    public IconRequest(String iconUrl) {
        super();
        this.mIconUrl = iconUrl;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;
        if (mIconUrl != null && !mIconUrl.isEmpty()) {
            bitmap = getBitmap(mIconUrl);
            if (bitmap == null) {
                // After a failed first try, strips every "=w<digits>-rw" piece and tries once
                // more, e.g. ".../icon=w300-rw" becomes ".../icon".
                mIconUrl = mIconUrl.replaceAll("=w\\d+-rw", "");
                bitmap = getBitmap(mIconUrl);
            }
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        onDownloadComplete(bitmap);
    }

    @Nullable
    private Bitmap getBitmap(String url) {
        InputStream in = null;
        Bitmap bmp = null;
        try {
            in = new URL(url).openStream();
            bmp = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bmp;
    }

    public abstract void onDownloadComplete(Bitmap bitmap);

}
