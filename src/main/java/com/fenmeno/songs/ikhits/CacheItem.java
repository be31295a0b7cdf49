/*
 * A mutable record of one cache entry whose fields are read and written directly by code in this
 * package. A new item has an empty file name, is not downloaded, has status READY and has progress
 * zero.
 */
package com.fenmeno.songs.ikhits;

/**
 * One entry of an AudioCacheMap: a song's file name in the cache folder, whether it is downloaded,
 * and where its download stands.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    boolean downloaded;
    Status status = Status.READY;
    int progress;

    /** A new item, not downloaded, with no file. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
