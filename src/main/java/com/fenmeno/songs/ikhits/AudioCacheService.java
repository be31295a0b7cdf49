package com.fenmeno.songs.ikhits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheController methods forward to currentCache and fall back to empty results when it is
 * null, which happens only after onDestroy.
 */
public class AudioCacheService extends Service implements CacheController{
    /**
     * Process-wide registry of cache filename to map, created lazily by registerCache. It is
     * static, so a map registered here stays reachable after this service instance is destroyed; a
     * ConcurrentHashMap rejects null keys and values, hence the null checks around it.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Actions this service sends through LocalBroadcastManager to report results; each one carries
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_SAVED = "com.fenmeno.songs.ikhits.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_DOWNLOADING = "com.fenmeno.songs.ikhits.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.fenmeno.songs.ikhits.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADYINCACHE = "com.fenmeno.songs.ikhits.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_LOADED = "com.fenmeno.songs.ikhits.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.fenmeno.songs.ikhits.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.fenmeno.songs.ikhits.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.fenmeno.songs.ikhits.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.fenmeno.songs.ikhits.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra keys shared by the requests this service accepts and the broadcasts it sends; several
     * replies from other components are read with these same keys.
     */
    public static final String EXTRA_FILENAME = "com.fenmeno.songs.ikhits.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.fenmeno.songs.ikhits.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_ERROR_MESSAGE = "com.fenmeno.songs.ikhits.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.fenmeno.songs.ikhits.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.fenmeno.songs.ikhits.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.fenmeno.songs.ikhits.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.fenmeno.songs.ikhits.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.fenmeno.songs.ikhits.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_MERGE_AND_DELETE = "com.fenmeno.songs.ikhits.extra.MERGE_AND_DELETE";
    public static final String EXTRA_STATUS = "com.fenmeno.songs.ikhits.extra.STATUS";

    /**
     * Actions dispatched by onStartCommand.
     */
    public static final String ACTION_START = "com.fenmeno.songs.ikhits.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.fenmeno.songs.ikhits.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.fenmeno.songs.ikhits.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.fenmeno.songs.ikhits.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.fenmeno.songs.ikhits.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.fenmeno.songs.ikhits.AudioCache.action.DELETE";

    /**
     * Receivers are created and registered in onCreate, and unregistered and nulled in onDestroy;
     * the null checks keep the same receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate; every broadcast method uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Optional extra listener that is told about each status change after the status broadcast has
     * been sent.
     */
    private CacheController.CacheStatusListener statusListener;
    /**
     * Keys of downloads in flight that this service is tracking. It is set back to null whenever
     * it drains, so every use checks for null first; isPending already does.
     */
    private Set<String> pendingFiles;
    /**
     * Number of foreground-notification starts still open. Each finished, cancelled or failed
     * tracked download takes one off; the count is clamped at zero, and reaching zero saves the
     * map if needed and stops the foreground state.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Name of the cache file that currentCache belongs to; it stays empty until switchCache runs.
     * download() stamps it on each FileDownloader intent, so replies can be matched to the right
     * map.
     */
    String currentFilename = "";
    /**
     * Name of the file whose load is running, or empty. It blocks a second load of the same file,
     * and loader replies for other names are ignored.
     */
    private String loadingFilename;
    /**
     * Name of the file whose save is running, or empty. It blocks a second save of the same file,
     * and saver replies for other names are ignored.
     */
    private String savingFilename;
    /**
     * A load to start once the running save reports back. It is cleared when that file's load
     * starts.
     */
    private String pendingLoadFilename = "";
    /**
     * Times in milliseconds. lastSaveTime takes the start time of the last successful save, not
     * its finish time, so a change made while a save runs still counts as unsaved. For example, a
     * save starting at 1000 with a change at 1500 leaves lastSaveTime at 1000, which is less than
     * 1500, so the map is still changed.
     */
    private long lastChangeTime = 0;
    private long lastSaveTime = 0;
    private long saveStartTime = 0;

    /**
     * Each call counts as one active download and must be matched by a decrement in a receiver, or
     * stopForeground is never reached. Reusing the same notification id replaces the notification
     * that is shown instead of adding another.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null cache removes the entry for the name; a null or empty name does nothing at all.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, an unknown name, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(filename);
            }
        }
        return cache;
    }

    /**
     * Records a flag under "notfound_" plus the filename in this service's private preferences
     * file, which is named after the class. apply() writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Reports the outcome of file deletions made by the cache
    private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener() {
        // On success the cache key goes out as the FROM_URI extra of a DELETED broadcast; on
        // failure an error broadcast carries the formatted message with the path.
        @Override
        public final void onFileRemoved(String filename, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(filename, toPath);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Capacity passed as the first argument to every map this class creates: in the field
     * initializer, in switchCache and in onCreate.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * This initializer depends on removalListener being declared above it; Java runs field
     * initializers in order, so moving this line higher would hand the map a null listener. The
     * status listener is attached in onCreate, because cacheStatusListener is declared below.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), this.removalListener);

    /**
     * Every status change sets lastChangeTime, which isChangedSinceSave compares against
     * lastSaveTime. Without that, downloads would never trigger a save.
     */
    private CacheController.CacheStatusListener cacheStatusListener = new CacheController.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Saves under currentFilename; startSaver ignores an empty name, so nothing is saved before
     * the first switchCache.
     */
    private void saveCacheIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Every broadcast built here adds CATEGORY_DEFAULT; an IntentFilter matches only if it lists
     * every category the intent carries, so listeners must declare it as well.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADYINCACHE);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty string under the FILE extra and no message, so listeners cannot tell which
     * file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.fenmeno.songs.ikhits.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The file name travels under a literal FILE key, which is not among the EXTRA_ constants.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra("com.fenmeno.songs.ikhits.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status goes out as its enum constant name; listeners get a String and can turn it back
     * with Status.valueOf. A null status throws NullPointerException at name().
     */
    private void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra("com.fenmeno.songs.ikhits.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * fromUri is the cache key that was deleted, and toPath is its file on disk.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once a loaded map has been adopted as the current one, including when it was merged
     * from another file.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    // True when the cache has changed after the last completed save began
    private boolean isChangedSinceSave() {
        // Both times are in milliseconds. A change in the same millisecond as a save begins
        // counts as unchanged.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so progress updates rewrite the same notification. The channel id
     * must match the channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set ignores a key that is already there, so a key reported twice is still released by a
     * single removal.
     */
    private void addPending(String fromUri) {
        if (pendingFiles == null) {
            pendingFiles = new ArraySet<>();
        }
        pendingFiles.add(fromUri);
    }

    /**
     * Null-safe on both the set and the key; a null key is never pending.
     */
    final boolean isPending(String fromUri) {
        return (pendingFiles != null && fromUri != null && pendingFiles.contains(fromUri));
    }

    /**
     * Only one save per filename may run. A save for a different name replaces savingFilename, so
     * the earlier save's reply no longer matches and is ignored. The map is registered under the
     * name first, because only the name travels in the intent. saveStartTime is taken before the
     * start, so changes made during the save stay newer than it. A service started with
     * startForegroundService must call startForeground soon after it starts.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Always saves currentCache, whatever name is given; it registers the current map under that
     * name. For example, saveCache("b") while the current file is "a" writes the current data
     * under "b".
     */
    final void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * With no map registered for the name, an empty map is made current and a load is started.
     * When LOADED arrives for this same name, this method runs again with merge true. If a
     * different map is registered by then, the current map, with any changes made meanwhile, is
     * merged into it and it becomes current. A map that is already registered is adopted at once,
     * and the listeners are re-attached because it may have been created without them.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), this.removalListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(filename, currentCache);
            loadCache(filename);
        } else {
            cache.removalListener = removalListener;
            cache.statusListener = cacheStatusListener;
            if (merge && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentFilename = filename;
    }

    /**
     * A second request for a file that is already loading is dropped. A plain startService is
     * used, so the loader is not put in the foreground.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * Only replies for savingFilename are handled. Whatever the outcome, each one frees the save
     * slot and starts any load that was waiting for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fenmeno.songs.ikhits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Only SAVED moves lastSaveTime; CANCELLED and ERROR leave it as it was, so
                    // the map still counts as changed and the next saveCacheIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.fenmeno.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.fenmeno.songs.ikhits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * For loads marked merge-and-delete, the other file's contents are folded into the current
     * data, and its errors are mostly ignored. Ordinary loads are matched against loadingFilename
     * or currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeno.songs.ikhits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // Merge the current cache into the loaded one, then delete the loaded file
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // Applies only when the loaded file is not the current one.
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.removalListener = removalListener;
                                cache.statusListener = cacheStatusListener;
                                if (cache != currentCache && currentCache != null) {
                                    cache.merge(currentCache);
                                }
                                // The loaded map becomes current but is registered under
                                // currentFilename, so the merged data lives on under the current
                                // name. For example, merging file "b" while "a" is current leaves
                                // the combined map registered as "a".
                                currentCache = cache;
                                registerCache(currentFilename, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the source file is deleted in the
                                // background; the delete result is ignored.
                                File cacheFile = getFileStreamPath(filename);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    });
                                    fileDeleteTask.execute(path);
                                }
                                // The source file is then flagged as not found and dropped from
                                // the registry, so it will not be picked up again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Marks the map as changed, so the merged result is written to the
                                // current file on the next save.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }

                    } else if (filename.equals(currentFilename)) {
                        // Applies only when the load is for the file that is still current; a
                        // LOADED reply for any other name is ignored here.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        // Loading counts as a change, so the map is saved again after the next
                        // round of downloads ends.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.fenmeno.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Reports the cancel only for the load this service is waiting on, and frees the
                // load slot.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.fenmeno.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A merge-and-delete source that is missing is only flagged, with no error
                // broadcast; an ordinary missing file is an error only if it is the file being
                // loaded.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.fenmeno.songs.ikhits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors for merge-and-delete loads are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Replies carry the cache filename that download() stamped on the request. Those for the
     * current file, or for keys the current map holds, update entry status. Pending keys are also
     * released for other files.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.fenmeno.songs.ikhits.extra.AUDIO_CACHE_FILENAME");
            // True only while the map that started the download is still current; after a cache
            // switch, replies are matched by key instead.
            boolean isCurrentCache = filename != null && filename.equals(currentFilename);
            if ("com.fenmeno.songs.ikhits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Progress on the key counts as tracking it, though the foreground count is not
                // raised here.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.fenmeno.songs.ikhits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // A download that goes on to the updater below is announced and autoplayed by
                    // the updater's SAVED, not here as well.
                    boolean toUpdater = !isCurrentCache && filename != null && !filename.isEmpty() && toPath != null && !toPath.isEmpty();
                    // The entry is marked downloaded only if the current map knows the key, even
                    // when the updater also records it for another file.
                    if (isCurrentCache || currentCache.contains(fromUri)) {
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = !toUpdater && intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            // The autoplay PendingIntent is fired once the file is in place; if
                            // its creator has cancelled it, the failure is ignored.
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // contained must be read before the key is removed from pendingFiles
                        // below, or a download for another file would no longer count as tracked
                        // and the foreground count would never drop.
                        boolean contained = isCurrentCache;
                        if (!contained) {
                            contained = isPending(fromUri);
                        }
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        if (!toUpdater) {
                            broadcastDownloaded(fromUri, toPath);
                        }
                        // For a download handed to the updater whose key the current map lacks,
                        // this block is skipped; its count is released later by the updater's
                        // SAVED, CANCELLED or ERROR.
                        if (contained) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (toUpdater) {
                        // The download belongs to another cache file; let the updater record it there
                        Intent i = new Intent("com.fenmeno.songs.ikhits.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            i.putExtras(intent.getExtras());
                        }
                        i.putExtra("com.fenmeno.songs.ikhits.extra.AUDIO_CACHE_FILENAME", filename);
                        i.putExtra("com.fenmeno.songs.ikhits.extra.KEY", fromUri);
                        i.putExtra("com.fenmeno.songs.ikhits.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, i);
                    }
                }
            } else if ("com.fenmeno.songs.ikhits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.contains(fromUri))) {

                    // Byte counts are cast to int for the notification, so values above
                    // Integer.MAX_VALUE are truncated by the cast.
                    long progress = intent.getLongExtra("com.fenmeno.songs.ikhits.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.fenmeno.songs.ikhits.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Shows only the last path segment, split at the last '/' or else the last
                    // '\'. For example, "/music/cache/track.mp3" becomes "track.mp3", and a path
                    // with neither separator is shown whole.
                    String filenameOnly = "";
                    if (toPath != null) {
                        filenameOnly = toPath;
                        int index = filenameOnly.lastIndexOf('/');
                        if (index < 0) {
                            index = filenameOnly.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            filenameOnly = filenameOnly.substring(index + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filenameOnly)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.fenmeno.songs.ikhits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A download pending for another cache file that the current map lacks is still
                // released here; only the current map's own entries get the status.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.contains(fromUri) || isPending(fromUri))) {
                    if (isCurrentCache || currentCache.contains(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    // Releases the foreground count only for downloads of the current file or ones
                    // still pending. A cancel the service was not tracking changes the status and
                    // nothing else.
                    boolean contained = isCurrentCache;
                    if (!contained) {
                        contained = isPending(fromUri);
                    }
                    if (contained) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.fenmeno.songs.ikhits.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.contains(fromUri) || isPending(fromUri))) {
                    if (isCurrentCache || currentCache.contains(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    }
                    // The error message is reported under the cache key, so listeners can match it
                    // to the entry.
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // Without a message from the downloader, the generic error broadcast is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    // Same release rule as for cancels: only downloads of the current file or
                    // pending keys lower the foreground count.
                    boolean contained = isCurrentCache;
                    if (!contained) {
                        contained = isPending(fromUri);
                    }
                    if (contained) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replies from AudioCacheUpdater for downloads that belonged to another cache file. Only keys
     * still pending lower the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeno.songs.ikhits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.fenmeno.songs.ikhits.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.fenmeno.songs.ikhits.extra.PATH");
                    // Autoplay is run here instead of in FileDownloaderReceiver for handed-off
                    // downloads, because by this point the file has been recorded in its own
                    // cache.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // DOWNLOADED is announced even when the key was not pending, so listeners
                        // hear about every completed handoff.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.fenmeno.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.fenmeno.songs.ikhits.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed handoff sends no broadcast; it only frees the pending
                    // key and its foreground count.
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.fenmeno.songs.ikhits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fenmeno.songs.ikhits.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each CacheController setter writes straight to currentCache; status changes made there come
     * back through cacheStatusListener and are broadcast.
     */
    @Override
    public final void setProgressStatus(String key, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress, status);
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * The flag set here is the map's downloaded flag.
     */
    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, flag);
        }
    }

    /**
     * Returns true when the key is already pending, already on disk, or newly queued. It returns
     * false when there is no map, the key is null or empty, or no network is available.
     */
    @Override
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key)) return true;
        if (currentCache != null && key != null && key.length() > 0) {
            // An entry flagged downloaded whose file has disappeared falls through and is
            // downloaded again. overwrite only skips this check.
            if (!overwrite && currentCache.isDownloaded(key)) {
                String path = currentCache.getPath(key);
                if (new File(path).exists()) {
                    currentCache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            // The notification starts, and the count rises, before the download is queued. The
            // matching decrement comes from a FileDownloader or AudioCacheUpdater reply for this
            // key.
            if (NetworkChecker.isAvailable()) {
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                currentCache.setStatus(key, CacheItem.Status.QUEUED);
                File folder = new File(currentCache.getDirectory());
                // Creates the cache folder before the path is built; the result of mkdirs is not
                // checked.
                folder.mkdirs();
                // A fresh file name is generated and stored for the key, so the path sent to the
                // downloader is the new one.
                String filename = currentCache.generateFileName(key);
                currentCache.setFileName(key, filename);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, currentCache.getPath(key));
                intent.putExtra("com.fenmeno.songs.ikhits.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Ties every reply for this download to the cache file that is current now, which
                // is what FileDownloaderReceiver compares against.
                intent.putExtra("com.fenmeno.songs.ikhits.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.fenmeno.songs.ikhits.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader is always told not to overwrite, whatever the overwrite argument
                // says.
                intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.fenmeno.songs.ikhits.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Marked pending right after starting, so a second call for the same key returns
                // early at the isPending check.
                addPending(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    @Override
    public final boolean queueDownload(String fromUri) {
        return this.download(fromUri, false, false, null);
    }

    @Override
    public final boolean deleteCache(final String filename) {
        // Returns true only when the key is flagged downloaded. This includes the case of an empty
        // path, where nothing is changed. It returns false with no map, an empty key or an entry
        // not downloaded.
        if (currentCache != null && filename != null && filename.length() > 0) {
            if (currentCache.isDownloaded(filename)) {
                final String path = currentCache.getPath(filename);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The callback changes the map that the delete was made for, even if the
                        // cache was switched while the delete was running.
                        final AudioCacheMap cache = currentCache;
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    cache.setDownloaded(filename, false);
                                    cache.setStatus(filename, CacheItem.Status.READY);
                                    broadcastDeleted(filename, path);
                                } else {
                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        // The delete runs in the background, and the result arrives through the
                        // callback above.
                        fileDeleteTask.execute(path);
                    } else {
                        // When the file is already gone, the flags are reset at once and no
                        // DELETED broadcast is sent.
                        currentCache.setDownloaded(filename, false);
                        currentCache.setStatus(filename, CacheItem.Status.READY);
                    }
                }
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * After onDestroy, an empty item is returned instead of null.
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean hasItem(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isInCache(String key) {
        if (currentCache != null) {
            return currentCache.isDownloaded(key);
        } else {
            return false;
        }
    }

    @Override
    public final String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        } else {
            return "";
        }
    }

    @Override
    public final String getFileName(String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        } else {
            return "";
        }
    }

    @Override
    public final String getCachePath() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the broadcast manager, the notification channel and the four receivers. Replies
     * arriving before this would find no receiver.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later, notifications must name an existing channel. This one is low
        // importance, hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The static EMPTY map is replaced with a private one, so listeners are never attached to
        // that shared object.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), this.removalListener);
        }
        currentCache.statusListener = cacheStatusListener;

        // Every filter adds CATEGORY_DEFAULT, to match the category the related services put on
        // their broadcasts. Registering with the local manager means only broadcasts from this
        // process arrive.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenmeno.songs.ikhits.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.fenmeno.songs.ikhits.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.fenmeno.songs.ikhits.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.fenmeno.songs.ikhits.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.fenmeno.songs.ikhits.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenmeno.songs.ikhits.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.fenmeno.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.fenmeno.songs.ikhits.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clears the save slot as the receiver starts listening, so an earlier name cannot
                // block a new save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenmeno.songs.ikhits.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.fenmeno.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.fenmeno.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.fenmeno.songs.ikhits.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Clears the load slot for the same reason.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenmeno.songs.ikhits.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.fenmeno.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.fenmeno.songs.ikhits.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are removed first, so no reply can change state while the service shuts down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while currentCache is still set, because startSaver needs the map. The map
        // remains registered in the static registry for the saver.
        saveCacheIfChanged();
        if (currentCache != null) {
            // Detaches the listeners, so a registered map that outlives this service no longer
            // calls back into it.
            currentCache.statusListener = null;
            currentCache.removalListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The action must be non-null, because equals is called on it directly. START_NOT_STICKY means
     * a killed service is not restarted with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without a name, the current file is used; if that is empty too, startSaver or
            // loadCache ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With EXTRA_ONLY_IF_CHANGED set, the save is skipped unless there was a change after
            // the last successful save began.
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The result of download is not reported back to the sender of the intent.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the platform call onRebind, rather than onBind, when a client binds
     * again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
