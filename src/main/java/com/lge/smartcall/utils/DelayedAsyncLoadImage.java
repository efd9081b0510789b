package com.lge.smartcall.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.ViewGroup;

import com.lge.smartcall.activities.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * setParent must be called before load, because load posts through mParent.
 */
public class DelayedAsyncLoadImage {

	Context mContext;
	private int lastFirstPosition = 0;
	private ViewGroup mParent;
	/**
	 * This is the number of slots in the rotating queue; removeUnnecessaryLoads resets it to the
	 * visible row count.
	 */
	private int mScreenLimit = 15;
	/**
	 * The cache is static, so every instance shares the same bitmaps.
	 */
	private static LruCache<Long, Bitmap> mMemoryCache;
	private Map<Integer, Runnable> mRunnableList = new HashMap<Integer, Runnable>();
	private Map<Integer, Integer> mKeyPositionList = new HashMap<Integer, Integer>();

	int mIndex = 0;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public DelayedAsyncLoadImage(Context context) {
		mContext = context;
	}

	/**
	 * Checks if given ContactID photo its already in Cache for displaying. if
	 * it doesnt, it puts on queue for a later loading on memory
	 * 
	 * @param mPhotoData
	 * @param mContactPhotoID
	 * @param holder
	 * @param position
	 * @return
	 */
	public Bitmap load(final String mPhotoData, final long mContactPhotoID, final ViewHolder holder, final int position) {
		Bitmap bitmap = getBitmapFromMemCache(mContactPhotoID);
		if (bitmap == null) {

			Runnable currentRunnable = new Runnable() {

				@Override
				public void run() {
					new AsyncLoadImage(mContext, mPhotoData, mContactPhotoID, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);
				}
			};

			// The slot index cycles through 1..mScreenLimit. For example, with a limit of 15,
			// index 15 wraps to 0, and 0 is then raised to 15.
			if (mIndex >= mScreenLimit) {
				mIndex = 0;
			} else if (mIndex < 1) {
				mIndex = mScreenLimit;
			}
			Runnable firstRunnable = mRunnableList.get(mIndex);
			mRunnableList.remove(mIndex);
			mKeyPositionList.remove(mIndex);

			// Cancels the load that used this slot before, so at most one load per slot is
			// waiting.
			mParent.removeCallbacks(firstRunnable);
			mKeyPositionList.put(mIndex, position);
			mRunnableList.put(mIndex, currentRunnable);
			mIndex++;

			// While flinging, loads are delayed 1000 ms so rows that scroll past are likely
			// cancelled first.
			int delayTime = MainActivity.isScrollFling() ? 1000 : 50;
			mParent.postDelayed(currentRunnable, delayTime);

			// The cleanup at 60 ms runs after a 50 ms load has already started.
			mParent.postDelayed(new Runnable() {

				@Override
				public void run() {
					removeUnnecessaryLoads();
				}
			}, 60);
		}

		return bitmap;
	}

	/**
	 * Verifies the loading schedule: cancels loadings for positions outside
	 * the visible range and, when not flinging, reschedules the visible ones
	 */
	public void removeUnnecessaryLoads() {
		int first = MainActivity.getFirstPosition();
		int last = MainActivity.getLastPosition();
		// When last is 1 or less the list is treated as not laid out yet and nothing changes.
		if (last > 1) {
			mScreenLimit = last - first+1;
			// The loop walks a copy of the slot keys, so removing entries skips none.
			for (Integer i : new ArrayList<Integer>(mKeyPositionList.keySet())) {
				if (mKeyPositionList.containsKey(i)) {
					int position = mKeyPositionList.get(i);
					// Keeps a margin of two rows above and one row below the visible range.
					if (position < first - 2 || position > last + 1) {

						Runnable remove = mRunnableList.get(i);
						mParent.removeCallbacks(remove);

						mKeyPositionList.remove(i);
						mRunnableList.remove(i);
					} else if (!MainActivity.isScrollFling()) {

						Runnable reInsert = mRunnableList.get(i);
						mParent.removeCallbacks(reInsert);
						mParent.postDelayed(reInsert, 30);

						mRunnableList.remove(i);
						mRunnableList.put(i, reInsert);
					}
				}
			}
		}
	}

	/**
	 * Set listView as parent
	 * 
	 * @param parent
	 */
	public void setParent(ViewGroup parent) {
		mParent = parent;
	}

	/**
	 * Adds a Bitmap to de memory cache using the contactid as key
	 * 
	 * @param key
	 * @param bitmap
	 */
	public static void addBitmapToMemoryCache(Long key, Bitmap bitmap) {
		if (mMemoryCache == null) {
			initMemoryCache();
		}
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * Gets de bitmap for display
	 * 
	 * @param key
	 * @return
	 */
	public static Bitmap getBitmapFromMemCache(Long key) {
		// On the first access the cache is created and the lookup counts as a miss.
		if (null == mMemoryCache) {
			initMemoryCache();
			return null;
		}
		return mMemoryCache.get(key);
	}

	/**
	 * Internal method to iniciate the cache
	 */
	private static void initMemoryCache() {
		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/12th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 12;

		mMemoryCache = new LruCache<Long, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(Long key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getByteCount() / 1024;
			}
		};
	}
}
