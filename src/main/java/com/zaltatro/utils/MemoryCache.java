/*
 * Keeps decoded bitmaps in memory by string key, within a byte budget. An access-ordered map
 * tracks recency, and size holds the sum of the pixel bytes of stored bitmaps. Each put ends with
 * checkSize, which evicts the least recently used entries until the total fits the limit.
 */
package com.zaltatro.utils;

import android.graphics.Bitmap;
import android.util.Log;

import com.zaltatro.app.Helper;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {
    /**
     * With accessOrder true, both get and put move an entry to the end, so iteration starts at the
     * least recently used entry.
     */
    public final Map cache = Collections.synchronizedMap(new LinkedHashMap(10, 1.5f, true));//Last argument true for LRU ordering
    public long size = 0;//current allocated size
    public long limit = 1000000;//max memory in bytes

    public MemoryCache() {
        // The budget is an eighth of the maximum heap. With a 256 MB heap the limit becomes 32 MB,
        // replacing the 1000000 default.
        setLimit(Runtime.getRuntime().maxMemory() / 8);
    }

    public void setLimit(long new_limit) {
        limit = new_limit;
        Log.i("Kate.MemoryCache", "MemoryCache will use up to " + ((double) limit) / 1024. / 1024. + "MB");
    }

    public Bitmap get(String id) {
        try {
            return (Bitmap) cache.get(id);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void put(String id, Bitmap bitmap) {
        try {
            synchronized (cache) {
                // When a key is replaced, the old bitmap's bytes are subtracted first so size does
                // not count both bitmaps.
                if (cache.containsKey(id))
                    size -= getSizeInBytes((Bitmap) cache.get(id));
                cache.put(id, bitmap);
                size += getSizeInBytes(bitmap);
            }
            checkSize();
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    public final void checkSize() {
        Log.i("Kate.MemoryCache", "cache size=" + size + " length=" + cache.size());
        // Returns early, without locking, when the total already fits.
        if (size <= limit)
            return;

        synchronized (cache) {
            // Checked again under the lock because another thread may have evicted entries in the
            // meantime.
            if (size > limit) {
                //least recently accessed item will be the first one iterated
                long start = System.currentTimeMillis();
                Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Bitmap> entry = iter.next();
                    size -= getSizeInBytes(entry.getValue());
                    // Evicts oldest first and stops as soon as size is within the limit. A single
                    // new bitmap larger than the limit therefore empties the whole cache,
                    // including itself.
                    iter.remove();
                    if (size <= limit)
                        break;
                }
                Log.i("Kate.MemoryCache", "Clean cache duration=" + (System.currentTimeMillis() - start) + " size after clean " + cache.size());
            }
        }
    }

    public void clear() {
        try {
            cache.clear();
            size = 0;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    public long getSizeInBytes(Bitmap bitmap) {
        if (bitmap == null)
            return 0;
        // Row stride times height: a 100x100 ARGB_8888 bitmap has 400-byte rows and counts as
        // 40,000 bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public boolean isCached(String keys) {
        return cache.containsKey(keys);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
