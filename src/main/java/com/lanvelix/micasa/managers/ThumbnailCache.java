/*
 * Process-wide in-memory LRU cache of bitmaps keyed by string, reached through static methods that
 * lazily create the single instance. Both capacity and entry sizes are counted in kilobytes, and
 * callers can empty the whole cache when the process runs short of memory.
 */
package com.lanvelix.micasa.managers;

import android.graphics.Bitmap;
import android.os.Debug;
import android.support.v4.util.LruCache;
import android.util.Log;

public class ThumbnailCache {
	private static ThumbnailCache mInstance;

	private LruCache<String, Bitmap> mCache;

	private ThumbnailCache() {
		// Get the maximum available memory
		long maxMemory = Runtime.getRuntime().maxMemory();
		// Use 1/8th of the available memory for this memory cache.
		int maxCache = (int) (maxMemory / 1024 / 8);

		// Example: a 64 MB heap limit gives 67108864 / 1024 / 8 = 8192 K of capacity.
		mCache = new LruCache<String, Bitmap>(maxCache) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				int bitmapSize = bitmap.getRowBytes() * bitmap.getHeight() / 1024;
				// Integer division rounds down, so a 100 by 100 bitmap with 400 row bytes counts
				// as 39 K, and any bitmap under 1 K counts as 0.
				return bitmapSize;
			}
		};

		Log.d(this.getClass().getName(), "Allocated " + maxCache + " K");
	}

	public static ThumbnailCache getInstance() {
		if (mInstance == null) {
			mInstance = new ThumbnailCache();
		}
		return mInstance;
	}

	private LruCache<String, Bitmap> getCache() {
		return mCache;
	}

	public static Bitmap get(String key) {
		return getInstance().getCache().get(key);
	}

	public static void put(String key, Bitmap value) {
		if (key != null && value != null) {
			getInstance().getCache().put(key, value);
		}
	}

	public static void evictAll() {
		getInstance().getCache().evictAll();
	}
	
	/**
	 * targetSize is in bytes. The process's total PSS, reported in K, is scaled to bytes and
	 * subtracted from the heap limit, and the whole cache is dropped when the request would not
	 * fit in what remains.
	 */
	public static void evictConditional(long targetSize) {
		Debug.MemoryInfo mi = new Debug.MemoryInfo();
		Debug.getMemoryInfo(mi);
		long total = Runtime.getRuntime().maxMemory();
		long used = mi.getTotalPss() * 1024;
		long remaining = total - used;
		if (targetSize >= remaining) {
			Log.w(ThumbnailCache.class.getName(), String.format("Evicting LRU cache to get more memory (total %s K, used %s K, remaining %s K, needed %s K", (total / 1024), (used / 1024), (remaining / 1024), (targetSize / 1024)));
			evictAll();
		}
	}

	/**
	 * Uses get, so a hit also marks the entry as recently used.
	 */
	public static boolean contains(String key) {
		return (getInstance().getCache().get(key) != null);
	}
}
