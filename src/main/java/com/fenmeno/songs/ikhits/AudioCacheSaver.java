/*
 * Saves a registered cache map on the IntentService worker thread. handle() first moves the
 * service to the foreground, then looks up the map by file name, writes it to the private file of
 * that name, and answers through BroadcastingIntentService.
 */
package com.fenmeno.songs.ikhits;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME to the app's private file of that name, and
 * answers SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends BroadcastingIntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    void handle(Intent intent) {
        // Called before any work, so a service started with startForegroundService goes to the
        // foreground promptly.
        startForeground();
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        try {
            if (cache == null) {
                // A missing map is raised as an IOException, so it shares the ERROR answer with a
                // failed write.
                throw new IOException("No cache map under " + filename);
            }
            cache.write(this, filename);
            broadcast("SAVED", intent, null);
        } catch (IOException e) {
            broadcast("ERROR", intent, null);
        }
    }
}
