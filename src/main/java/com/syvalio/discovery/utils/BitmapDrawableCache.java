/*
 * Byte-budgeted LRU caches of drawables, with one live instance per CacheType. create records each
 * new cache in a static array indexed by type and evicts the cache it replaces. shrinkAll can
 * later lower every recorded cache's limit under memory pressure. Limits come from fractions of
 * the device's large memory class, and each entry's cost is the size the caller stored in it.
 */
package com.syvalio.discovery.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

import com.syvalio.discovery.NimApplication;

/**
 * LRU cache of drawables, sized by the byte count of each entry.
 *
 * @param <K> the key type
 */
public class BitmapDrawableCache<K> extends LruCache<K, BitmapDrawableCache.BitmapDrawableEntry>
{
    private static final String TAG = StringUtil.buildLogTag(BitmapDrawableCache.class);

    final CacheType type;

    /**
     * One slot per CacheType ordinal, holding the most recent cache created for that type.
     */
    static BitmapDrawableCache[] instances = new BitmapDrawableCache[CacheType.values().length];

    public static BitmapDrawableCache create(CacheType type)
    {
        BitmapDrawableCache cacheManager = new BitmapDrawableCache(type);

        if (instances[type.ordinal()] != null)
        {
            // The replaced cache is emptied, so anyone still holding it sees an empty cache.
            instances[type.ordinal()].evictAll();
        }

        instances[type.ordinal()] = cacheManager;

        return cacheManager;
    }

    private BitmapDrawableCache(CacheType type)
    {
        super(type.maxSize);
        this.type = type;
    }

    @Override
    protected final int sizeOf(K key, BitmapDrawableEntry entry)
    {
        // Cost is whatever size the caller put on the entry; an entry left at 0 counts nothing
        // toward the limit.
        return entry.size;
    }

    /*
     * Attempts to shrink all caches to 7/8 their current size, but not below their minimum size.
     */
    public static boolean shrinkAll()
    {
        boolean success = false;

        for (BitmapDrawableCache bbc : instances)
        {
            if (bbc == null) continue;
            // Example: a Page cache at 134,217,728 shrinks to 117,440,512. Repeated calls stop at
            // minSize, after which newSize equals the current maximum, nothing changes, and the
            // cache no longer counts toward a true result.
            int newSize = Math.max(bbc.type.minSize, bbc.maxSize() * 7 / 8);

            if (newSize != bbc.maxSize())
            {
                bbc.resize(newSize);
                success = true;
            }
        }

        return success;
    }

    static class BitmapDrawableEntry
    {
        public Drawable drawable;
        public int size;

    }

    public static BitmapDrawableEntry newEntry()
    {
        return new BitmapDrawableEntry();
    }

    public enum CacheType
    {
        Page(0.20f, 0.50f),
        Thumbnail(0.08f, 0.15f);

        public final int minSize;
        public final int maxSize;

        /**
         * Example: a large memory class of 256 MB gives Page about 53.7 million bytes minimum and
         * 134.2 million maximum, and Thumbnail about 21.5 and 40.3 million. These values are
         * computed when the enum is first used, so NimApplication must already exist.
         */
        CacheType(float map, float max)
        {
            //memory in MB
            ActivityManager am = (ActivityManager) NimApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            minSize = (int) (am.getLargeMemoryClass() * (1024 * 1024) * map);
            maxSize = (int) (am.getLargeMemoryClass() * (1024 * 1024) * max);
        }
    }

    @Override
    protected final void entryRemoved(boolean evicted, K key, BitmapDrawableEntry oldValue, BitmapDrawableEntry newValue)
    {
    }
}
