/*
 * Loads, expands and saves the shared current playlist as queued service requests. Each outcome is
 * sent as a local broadcast, and progress is mirrored to shared preferences. onHandleIntent
 * dispatches on the action: LOAD reads a file through a PlaylistLoader and checks its age; EXPAND
 * rebuilds currentPlaylist from four string-array resources through a PlaylistExpander and can
 * then save the result; SAVE writes currentPlaylist out. Every step calls setStatus first, so the
 * status field, the stored preference and the STATUS extra of error broadcasts agree.
 */
package com.fenmeno.songs.ikhits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is caught in
 * onStartCommand on the main thread, so it can reach work that is already running.
 */
public class PlaylistManager extends IntentService {

    private static final String LOG_TAG = "PlaylistManager";

    /** Prefixed to the actions and broadcasts of this service; also the name of its shared preferences. */
    private static final String BROADCAST_PREFIX = "com.fenmeno.songs.ikhits.Audioplayer_1577375540_17a2740eb6_f93937bef0.PlaylistManager";
    /** Prefixed to the extras of this service. */
    private static final String EXTRA_PREFIX = "com.fenmeno.songs.ikhits.PlaylistManager";
    /** Service action telling it to load a playlist, THEN issue a PLAYLIST_LOADED broadcast. */
    private static final String ACTION_LOAD = BROADCAST_PREFIX + ".action.LOAD";
    /** Service action telling it to expand the current Playlist, THEN issue a PLAYLIST_EXPANDED broadcast. */
    private static final String ACTION_EXPAND = BROADCAST_PREFIX + ".action.EXPAND";
    /** Service action telling it to save the current Playlist. */
    private static final String ACTION_SAVE = BROADCAST_PREFIX + ".action.SAVE";
    /** Service action telling it to cancel loading, expanding, and/or saving of playlist. */
    private static final String ACTION_CANCEL = BROADCAST_PREFIX + ".action.CANCEL";

    /** Extra indicating the filename of the playlist to load, expand, save, or to which the user wants to save. */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    /** Extra indicating the ID of the playlist a broadcast refers to. */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    /** Extra indicating the age (in milliseconds) beyond which a saved playlist is treated as stale. */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    /** Extra indicating to save the playlist after expanding it. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /** Extra carrying the name of the current status. */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    /** Extra indicating a resource ID of the string array of files, for expanding a Playlist. */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    /** Extra indicating a resource ID of the string array of titles, for expanding a Playlist. */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    /** Extra indicating a resource ID of the string array of descriptions, for expanding a Playlist. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    /** Extra indicating a resource ID of the string array of track types, for expanding a Playlist. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    /** Broadcast indicating that a playlist has been loaded. */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_LOADED";
    /** Broadcast indicating that a playlist has NOT been loaded. */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast indicating that a playlist has been expanded. */
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    /** Broadcast indicating that a playlist has been saved. */
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_SAVED";
    /** Broadcast to listen for if you wish to be notified of any exceptional circumstances that might occur during loading/expanding/saving of a playlist. */
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".broadcast.ERROR";

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     * setStatus also copies it into shared preferences so the static
     * isLoading/isSaving/isExpanding checks can read it without an instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Used to send the local broadcasts. */
    private LocalBroadcastManager broadcastManager;
    /** Used to load & save a Playlist. */
    private volatile Playlist.PlaylistLoader loader;
    /** Used to expand a Playlist. */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by onStartCommand on the main thread and read by the worker. Nothing in this class
     * clears it, so it holds until this instance is destroyed.
     */
    private volatile boolean cancelled;
    /** All PlaylistManagers have access to this Playlist; won't be able to save the Playlist if it hasn't been (successfully) loaded and/or expanded. */
    private static Playlist currentPlaylist;

    public PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(LOG_TAG);
    }

    /** Creates an ACTION_LOAD intent for the specified file. */
    static Intent createLoadIntent(Context context, final String filename) {
        // The explicit component sends the intent to this service, and the action selects the LOAD
        // branch of onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit: the stored file is loaded however old it is
        return intent;
    }

    /** Use to load a Playlist; doesn't issue a PLAYLIST_LOADED broadcast when finished. */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Stays null unless the load finished and the playlist was fresh enough; every other
        // outcome is reported only through the status set here.
        Playlist playlist = null;
        // A new loader is made on each call and kept in the field, so onStartCommand and onDestroy
        // can reach it while load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so the time spent loading does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns from load() without an exception and without a status
                // change, so status stays LOADING and the caller's cancellation check reports it.
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    final long ageMillisec = now - loader.loadedAt;
                    // A maxAgeMillis of zero or less disables the limit. A negative age (loadedAt
                    // later than now) counts as stale. Example: with a limit of 86400000 and
                    // loadedAt 90000000 ms ago, the age is over the limit, so the result is STALE.
                    if (maxAgeMillis <= 0L || (ageMillisec >= 0 && ageMillisec <= maxAgeMillis)) {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // Runs before onHandleIntent assigns currentPlaylist, so
                        // getCurrentPlaylist still returns the previous playlist during this call.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException catch: FileNotFoundException is a subclass, and
                // the reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // The stack trace goes to standard error; the caller learns only the ERROR_LOADING
                // status.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status stored in the PlaylistManager's shared preferences;
     * returns PlaylistStatus.UNKNOWN (must also check to see if playlist data is available) if it hasn't been found.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper context) {
        // Static, so callers need only a Context rather than a running service. It returns the
        // last value setStatus committed, which can be left over from an earlier instance.
        PlaylistStatus answer = PlaylistStatus.UNKNOWN;
        // Must use the same preferences name and "STATUS" key as saveStatus.
        final SharedPreferences prefs = context.getSharedPreferences(BROADCAST_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            final String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // Throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            answer = PlaylistStatus.valueOf(statusString);
        }
        return answer;
    }

    /** Returns the common broadcast "action prefix" used by all the broadcasts issued by the PlaylistManager. */
    public static String getActionPrefix() {
        // The trailing dot lets receivers match by prefix; for example, this prefix plus
        // broadcast.PLAYLIST_LOADED equals BROADCAST_PLAYLIST_LOADED.
        return BROADCAST_PREFIX + ".";
    }

    /** Sets the Playlist shared by all PlaylistManagers. */
    static void setCurrentPlaylist(final Playlist playlist) {
        // The worker reads this field at the start of EXPAND and SAVE, so a playlist set before
        // those requests run is the one they use.
        currentPlaylist = playlist;
    }

    /** Use to save the specified playlist to disk. */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename, or no playlist, is reported as ERROR_SAVING. The broadcast
        // then leaves out the filename extra if it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again even when ACTION_SAVE already set it, because EXPAND reaches this method
            // with the status at EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader. onDestroy does not cancel this loader while status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) return;
            try {
                // Uses the format PlaylistLoader.load reads, stamped with the current time, so a
                // playlist just saved counts as fresh on the next load.
                loader.save(this, filename);
                // SAVED is committed before the broadcast, so a receiver that calls isSaving
                // already gets false.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /** Assigns the specified status and stores it in the preferences. */
    private void setStatus(final PlaylistStatus p) {
        status = p;
        // Goes through commit(), which writes synchronously, so other callers of getStoredStatus
        // see the new status as soon as this returns.
        saveStatus("STATUS", status);
    }

    /** Use to broadcast that the playlist was saved. */
    private void broadcastPlaylistSaved(final String filename) {
        // Unlike the error broadcast, this one carries no status and no playlist id, only the
        // filename.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // broadcastManager is assigned in onCreate, which runs before any intent is handled.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** Stores the specified status in the PlaylistManager's shared preferences. */
    private void saveStatus(final String settingName, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(BROADCAST_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(settingName, status.name());
                prefsEditor.commit();
            }
        }
    }

    /** Use to broadcast whenever there's an error (note: null parameters are left out of the broadcast). */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status current at send time, so callers call setStatus before
        // broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** Returns the current Playlist. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Use to determine if the PlaylistManager is currently in the middle of expanding a playlist. */
    static boolean isExpanding(final ContextWrapper c) {
        // Reads the stored status, which only setStatus changes. onDestroy stores nothing, so the
        // stored value moves on only when the worker reaches its next setStatus.
        return getStoredStatus(c) == PlaylistStatus.EXPANDING;
    }

    /** Use to determine if the PlaylistManager has currently flagged itself as loading a playlist. */
    static boolean isLoading(final ContextWrapper c) {
        final PlaylistStatus status = getStoredStatus(c);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /** Use to determine if the PlaylistManager is currently in the middle of saving a playlist. */
    static boolean isSaving(final ContextWrapper c) {
        final PlaylistStatus status = getStoredStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor, because the service's Context is not
        // attached until onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or expand still pending or running is marked cancelled. A save under way is left
        // to finish.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == Playlist.PlaylistLoader.LoadState.PENDING || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            // Assigned directly because PlaylistLoader has no cancel method; load() sees the
            // change before its next track.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }
        // super.onDestroy stops the worker's looper, but a request already running continues until
        // it returns and checks the flags set above.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent carries no action and is ignored.
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Stored before any check, so isLoading reports true for the whole request, including
            // the filename check below.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to 24 hours (86400000 ms) when the extra is absent. createLoadIntent passes
            // 0 to disable the limit.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A null or empty filename ends in ERROR_LOADING below, and no loader is created.
            if (filename != null && !"".equals(filename)) {
                // Load the playlist
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked before the result, so a load that finished after CANCEL arrived is
                // discarded and reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // The filename is sent without a playlist id, since nothing was loaded.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // Report the status left by loadPlaylist.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left: NOT_FOUND, STALE, ERROR_LOADING, or
                    // LOADING for a failed load without an exception.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Assigned before the broadcast so receivers can read the new playlist through
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    // The id is the one read from the file.
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist cur = currentPlaylist; // local reference, in case the current playlist is replaced while expanding

            // These keep their defaults only on the path that returns early for a missing current
            // playlist.
            int filesArrayId = 0, titlesArrayId = 0, descriptionsArrayId = 0, typesArrayId = 0;
            String filename = "";
            boolean saveAfterExpansion = false;
            Playlist expanded = null;

            // Get the information from the current Playlist
            String playlistId = null;
            // Without a current playlist there is nothing to expand, so the request fails before
            // reading any extras.
            if (cur != null) {
                playlistId = cur.playlistId;

                // Get the information from the extras
                filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check; savePlaylist then reports ERROR_SAVING.
                saveAfterExpansion = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The flag is checked once before the work starts; a later CANCEL is seen through the
            // expander.
            if (cancelled) {
                expanded = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, cur.playlistId);
                return;
            } else if (cur != null) {
                final Resources resources = getResources();

                if (resources != null) {
                    // The field is set before the arrays are read, so a CANCEL arriving from here
                    // on reaches this expander.
                    expander = new Playlist.PlaylistExpander(cur.playlistId, cur.title);

                    if (expander != null) {
                        // Expand the playlist
                        final String[] files = resources.getStringArray(filesArrayId);
                        final String[] titles = resources.getStringArray(titlesArrayId);
                        final String[] descripts = resources.getStringArray(descriptionsArrayId);
                        final String[] trackTypes = resources.getStringArray(typesArrayId);

                        // Playback state is copied so the expanded playlist resumes at the same
                        // track, position, shuffle and repeat mode.
                        expander.currentIndex = cur.currentIndex;
                        expander.shuffled = cur.shuffled;
                        expander.currentPosition = cur.currentPosition;
                        expander.repeatMode = cur.repeatMode;
                        // expand() returns the expander itself, so getResult reads the outcome at
                        // once; it is null when cancelled or when the four arrays differ in
                        // length.
                        expanded = expander.expand(files, titles, descripts, trackTypes).getResult();
                    }
                }
            }

            // Checked before the null result so a cancelled expand reports CANCELLED_EXPANDING
            // rather than ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                expanded = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expanded == null) {
                // Reached when the arrays differ in length, where expand() finishes without a
                // playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                // Committed before the callback and the broadcast; with saveAfterExpansion the
                // status soon moves on to SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                // Called before currentPlaylist is replaced, and is given the expanded playlist.
                AudioService.onPlaylistExpanded(expanded);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Assigned before the broadcast so receivers read the expanded playlist.
                currentPlaylist = expanded;

                // Only the id is sent; receivers take the playlist itself from getCurrentPlaylist.
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
                broadcastManager.sendBroadcast(broadcastIntent);

                if (saveAfterExpansion) {
                    // Runs after the EXPANDED broadcast, moving the status on to SAVING and then
                    // SAVED or ERROR_SAVING.
                    savePlaylist(expanded, filename);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Set here as well as in savePlaylist, so isSaving turns true before the filename is
            // read.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no current playlist, this reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked on every start; all other actions go straight to the superclass queue.
        if (intent!= null && ACTION_CANCEL.equals(intent.getAction())) {
            // Never reset, so every later LOAD in this instance reports CANCELLED_LOADING and
            // every later EXPAND reports CANCELLED_EXPANDING. SAVE does not check the flag.
            cancelled = true;
            if (loader != null) {
                // The loader is marked cancelled whatever it is doing, even a save. save() never
                // reads the state, so a save already under way still completes and ends FINISHED.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Leads to onDestroy, which cancels the loader and expander again if they are still
            // pending or running.
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
