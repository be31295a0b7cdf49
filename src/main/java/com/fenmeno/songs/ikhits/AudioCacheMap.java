/*
 * Holds one cache's entries in an access-ordered LinkedHashMap from song URL to CacheItem, so both
 * reads and writes count as use and the least recently used entry stays first. Setters go through
 * itemOf, which creates the entry on first touch. Getters go through getItem, which answers a miss
 * with a detached empty item and leaves the map unchanged. An insertion past capacity drops the
 * eldest entry and deletes its file. read() and write() share a tab-separated line format written
 * in use order, so reading a file back rebuilds the same eviction order.
 */
package com.fenmeno.songs.ikhits;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The songs of one cache, keyed by the song's URL. It keeps at most its capacity of entries and
 * drops the least recently used one beyond it, deleting its file. The services read and write it
 * from their own threads, so every method is synchronized.
 */
public class AudioCacheMap {
    /**
     * Capacity zero means removeEldestEntry drops any entry the moment it is put in, so this map
     * always stays empty and setters called on it change nothing lasting.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Told of the outcome when a dropped entry's file is deleted. */
    public interface RemovalListener {
        void onFileRemoved(String key, String path, boolean success);
    }

    /**
     * The constructor never sets it; it is assigned from within the package, and setStatus calls
     * it on every status change.
     */
    CacheController.CacheStatusListener statusListener;
    RemovalListener removalListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, RemovalListener removalListener) {
        this.removalListener = removalListener;
        // Initial capacity 16 and load factor 0.75 are the usual HashMap values. The true selects
        // access order, so get and put move an entry to the end and the eldest is the least
        // recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion. With capacity 2, a third put makes size 3, which
                // exceeds 2, so the least recently used entry is removed.
                if (size() <= capacity) {
                    return false;
                }
                // Only a downloaded entry has its file deleted. The listener hears the result of
                // File.delete even when it is false, and the entry is removed either way.
                if (eldest.getValue().downloaded) {
                    String path = pathOf(eldest.getValue());
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.removalListener != null) {
                        AudioCacheMap.this.removalListener.onFileRemoved(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /** The folder the songs are downloaded to: the app's own, under the device's shared Music folder. */
    public String getDirectory() {
        // Computed on each call, so it follows whatever external storage directory the platform
        // reports at that moment.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "ikhits").getAbsolutePath();
    }

    private String pathOf(CacheItem item) {
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
    }

    private CacheItem itemOf(String key) {
        // Setters rely on getting the stored entry back. The put below can run removeEldestEntry,
        // which at capacity zero removes the new item again, so the setter's change is lost.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        // A miss returns a new empty item that is not stored, so changing it changes nothing in
        // the map. A hit counts as access and moves the entry to the most recent end.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        // A key that is not in the map reads as not downloaded, because getItem answers it with an
        // empty item.
        return getItem(key).downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        itemOf(key).downloaded = downloaded;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        itemOf(key).fileName = fileName;
    }

    /** The directory and the file name; "" when the entry has no file. */
    public synchronized String getPath(String key) {
        return pathOf(getItem(key));
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        // The listener runs while this map's lock is held, so it should not wait on another thread
        // that needs this map.
        itemOf(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        itemOf(key).progress = progress;
    }

    public synchronized void setProgress(String key, int progress, CacheItem.Status status) {
        // Progress is set first, so a status listener already sees the new progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** The URL's last path segment, numbered where another entry already has that name. */
    public synchronized String generateFileName(String key) {
        // Example: for a URL whose last segment is song.mp3, while another key already uses
        // song.mp3, the base is song and the extension .mp3. The loop then tries song_1.mp3,
        // song_2.mp3 and so on until no other entry holds the name. A URL with no segment starts
        // from song.
        String segment = Uri.parse(key).getLastPathSegment();
        String name = segment != null && segment.length() > 0 ? segment : "song";
        // dot > 0 keeps a leading dot in the base: a name like .hidden gets no extension, and a
        // name without any dot gets an empty extension.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String fileName = name;
        // The plain name is tried first and i starts at 1. isTaken skips this key's own entry, so
        // regenerating a name for it can return the name it already has.
        for (int i = 1; isTaken(fileName, key); i++) {
            fileName = base + "_" + i + extension;
        }
        return fileName;
    }

    private boolean isTaken(String fileName, String key) {
        // A linear scan over all entries. Iterating entrySet does not count as access, so the use
        // order is left alone.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /** Puts the other map's entries into this one, replacing those under the same key. */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock, and that lock is released before this map's
        // lock is taken, so the two locks are never held together. Only the references to the
        // CacheItem objects are copied, so both maps then share the same items.
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll inserts in the other map's use order, and each put can evict. When the merged
            // total exceeds capacity, this map's own oldest entries go first, then the earliest
            // merged ones, and their files are deleted.
            items.putAll(entries);
        }
    }

    /**
     * Reads the app's private file of that name into this map: a line an entry, in the order of
     * use, with the key, the file name, the downloaded flag, the status and the progress,
     * tab-separated.
     */
    synchronized void read(Context context, String filename) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit -1 keeps empty fields at the end instead of dropping them, so the
                // count of five is checked exactly.
                String[] fields = line.split("\t", -1);
                // A wrong field count aborts the whole read. Lines read before it stay in the map.
                if (fields.length != 5) {
                    throw new IOException("Malformed cache entry: " + line);
                }
                // itemOf reuses an existing entry, so a key repeated in the file ends up with the
                // values of its last line and its position from that line.
                CacheItem item = itemOf(fields[0]);
                item.fileName = fields[1];
                item.downloaded = Boolean.parseBoolean(fields[2]);
                item.status = CacheItem.Status.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
            }
        } catch (IllegalArgumentException e) {
            // Boolean.parseBoolean never throws, but Status.valueOf and Integer.parseInt throw
            // IllegalArgumentException for a bad field; NumberFormatException is a subclass of it.
            // Wrapping the exception lets callers deal with a single failure type.
            throw new IOException(e);
        }
    }

    /** Writes the map to the app's private file of that name, in the form read() reads. */
    synchronized void write(Context context, String filename) throws IOException {
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
            // Iterating in access order writes the least recently used entry first. read()
            // reinserts that entry first, so eviction order survives a save and load.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.downloaded + "\t" + item.status.name() + "\t" + item.progress + "\n");
            }
        }
    }
}
