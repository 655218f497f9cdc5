/*
 * Keeps fetched web photo lists in one shared least-recently-used cache keyed by a string tag. The
 * cache is reached through static helpers and can be emptied when the process runs short of
 * memory.
 */
package com.lanvelix.micasa.managers;

import android.os.Debug;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.lanvelix.micasa.models.WebPhotoList;

public class PhotoListCache {

    private static PhotoListCache mInstance = null;
    private LruCache<String, WebPhotoList> mCache;
    
    private PhotoListCache() {

    	// With the default sizeOf each list counts as one unit, so this limits the number of
    	// lists: a 64 MB heap gives 67,108,864/1024/16 = 4096.
    	final int maxCache = (int) (Runtime.getRuntime().maxMemory()/1024/16);
    	mCache = new LruCache<String, WebPhotoList>(maxCache);
    	
    	Log.d(getClass().getName(), "Allocated " + maxCache + " K");
    }
    
    public static PhotoListCache getInstance() {
        if(mInstance == null) {
            mInstance = new PhotoListCache();
        }
        
        return mInstance;
    }
    
    private LruCache<String, WebPhotoList> getCache() {
    	return mCache;
    }
    
    public static WebPhotoList get(String tag) {
    	return getInstance().getCache().get(tag);    			
    }

    public static void put(String tag, WebPhotoList photoList) {
    	getInstance().getCache().put(tag, photoList);
    }

    public static void evictAll() {
    	getInstance().getCache().evictAll();
    }

    public static void evictConditional(long maxSize) {
    	Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
    	Debug.getMemoryInfo(memoryInfo);
    	
    	long maxHeapSize = Runtime.getRuntime().maxMemory();
    	// getTotalPss reports kilobytes, so multiplying by 1024 puts it in bytes like maxMemory
    	// and maxSize. A 64 MB heap with 50 MB used leaves 14 MB, and a 16 MB request then clears
    	// the whole cache.
    	long usedPss = memoryInfo.getTotalPss()*1024;
    	long availableMem = maxHeapSize - usedPss;

    	if(maxSize >= availableMem) {
    		Log.w(PhotoListCache.class.getName(), String.format("Evicting LRU cache to get more memory (total %s K, used %s K, remaining %s K, needed %s K", maxHeapSize/1024, usedPss/1024, availableMem/1024, maxSize/1024));
    		evictAll();    				
    	}    	    	
	}

    /**
     * get counts as an access, so checking for a tag also makes that entry the most recently used.
     */
    public static boolean contains(String tag) {
       	return getInstance().getCache().get(tag) != null;  
    }
}
