package com.lge.smartcall.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;

/**
 * Loads one contact photo from its URI off the main thread, keeps it in the shared photo cache
 * and shows it in the row, if the row still shows the same position.
 */
public class AsyncLoadImage extends AsyncTask<ViewHolder, Void, Bitmap> {

	private static final String LOG_TAG = "AsyncLoadImage";

	private final Context mContext;
	private final String mPhotoData;
	private final long mContactPhotoID;
	private final int mPosition;
	private ViewHolder mHolder;

	public AsyncLoadImage(Context context, String photoData, long contactPhotoID, int position) {
		mContext = context;
		mPhotoData = photoData;
		mContactPhotoID = contactPhotoID;
		mPosition = position;
	}

	@Override
	protected Bitmap doInBackground(ViewHolder... holders) {
		// The holder is kept for onPostExecute, which runs on the main thread.
		mHolder = holders[0];
		// With no photo URI nothing is loaded, and the row keeps the icon it shows.
		if (mPhotoData == null) {
			return null;
		}
		Bitmap bitmap = null;
		try {
			InputStream in = mContext.getContentResolver().openInputStream(Uri.parse(mPhotoData));
			if (in != null) {
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Couldn't load photo " + mPhotoData + ": " + e.getMessage());
		}
		if (bitmap != null) {
			// The bitmap is cached even when the row has moved on, so a later bind of this photo
			// id finds it.
			DelayedAsyncLoadImage.addBitmapToMemoryCache(mContactPhotoID, bitmap);
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// Rows are recycled. The bitmap is set only while the holder still shows the position this
		// task was started for.
		if (bitmap != null && mHolder.position == mPosition) {
			mHolder.contactIcon.setImageBitmap(bitmap);
		}
	}
}
