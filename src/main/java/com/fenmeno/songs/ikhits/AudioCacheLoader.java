/*
 * Loads a saved cache map on the IntentService worker thread: handle() reads the named private
 * file into a new map and hands it to AudioCacheService.registerCache only after the whole file
 * was read. A missing or unreadable file therefore never replaces a map already registered under
 * that name. Each outcome goes back through BroadcastingIntentService.broadcast.
 */
package com.fenmeno.songs.ikhits;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file named by EXTRA_FILENAME into a new cache map, registers it under
 * that name with AudioCacheService and answers LOADED; FILE_NOT_FOUND when there is no file,
 * ERROR when it can't be read. EXTRA_MERGE_AND_DELETE goes back with each answer.
 */
public class AudioCacheLoader extends BroadcastingIntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    void handle(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // No removal listener is given. If the file holds more lines than the default capacity,
        // the oldest entries are dropped as later lines are read, and their downloaded files are
        // deleted without anyone being told.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            cache.read(this, filename);
            AudioCacheService.registerCache(filename, cache);
            broadcast("LOADED", intent, null);
        } catch (FileNotFoundException e) {
            // This catch comes before the one for IOException, its superclass, so a missing file
            // answers FILE_NOT_FOUND rather than ERROR.
            broadcast("FILE_NOT_FOUND", intent, null);
        } catch (IOException e) {
            broadcast("ERROR", intent, null);
        }
    }
}
