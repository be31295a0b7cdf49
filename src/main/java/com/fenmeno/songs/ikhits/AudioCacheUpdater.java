/*
 * Records a finished download on the IntentService worker. handle() uses the map registered for
 * the named cache file, or else builds one from that file. It marks the key downloaded, with the
 * file name taken from PATH and status DOWNLOADED, then writes the whole map back to the same
 * file.
 */
package com.fenmeno.songs.ikhits;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in a cache file that is no longer the current one.
 * It marks KEY downloaded, with the file of PATH, in the map of AUDIO_CACHE_FILENAME, writes that
 * file and answers SAVED with the intent's extras, or ERROR.
 */
public class AudioCacheUpdater extends BroadcastingIntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    void handle(Intent intent) {
        startForeground();
        String filename = intent.getStringExtra("com.fenmeno.songs.ikhits.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fenmeno.songs.ikhits.extra.KEY");
        String path = intent.getStringExtra("com.fenmeno.songs.ikhits.extra.PATH");
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // With no registered map, a new one is read from disk. A missing file is ignored, so
            // the write below creates the file holding only this entry.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    cache.read(this, filename);
                } catch (FileNotFoundException e) {
                }
            }
            cache.setDownloaded(key, true);
            // Only the last path component is stored. getPath rebuilds the full path from the
            // cache directory, so any other directory in PATH is not kept.
            cache.setFileName(key, new File(path).getName());
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(this, filename);
            broadcast("SAVED", intent, null);
        } catch (IOException e) {
            broadcast("ERROR", intent, null);
        }
    }
}
