/*
 * Declares what a client bound to AudioCacheService uses on the current cache map: setters for an
 * entry's progress, status and flag, download and cache-file commands that report acceptance as a
 * boolean, and lookups of an entry, its file name, its path and the cache directory.
 */
package com.fenmeno.songs.ikhits;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService reads and sets in the current cache map.
 */
public interface CacheController {

    /** Told of each status change of a cache entry. */
    interface CacheStatusListener {
        /**
         * AudioCacheMap.setStatus calls this while it holds that map's lock.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setProgressStatus(String key, int progress, CacheItem.Status status);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String fromUri);

    boolean deleteCache(String filename);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isInCache(String key);

    String getFilePath(String key);

    String getFileName(String key);

    String getCachePath();
}
