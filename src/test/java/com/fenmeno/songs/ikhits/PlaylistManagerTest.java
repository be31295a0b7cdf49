/*
 * Robolectric tests of PlaylistManager, a service driven by intents whose actions are its action
 * prefix followed by names such as action.SAVE, action.LOAD, action.EXPAND and action.CANCEL.
 * setUp clears the static current playlist and registers a local receiver for the five result
 * broadcasts. Each test starts the service with an intent and then calls next(), which runs the
 * main looper until a broadcast arrives and reads the broadcasts strictly in the order they came.
 * The tests share the static current playlist, the app's private files and the status kept in
 * shared preferences. Because of that, the order of steps within a test decides what each
 * assertion sees.
 */
package com.fenmeno.songs.ikhits;

import static com.fenmeno.songs.ikhits.PlaylistManager.BROADCAST_ERROR;
import static com.fenmeno.songs.ikhits.PlaylistManager.BROADCAST_PLAYLIST_EXPANDED;
import static com.fenmeno.songs.ikhits.PlaylistManager.BROADCAST_PLAYLIST_LOADED;
import static com.fenmeno.songs.ikhits.PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED;
import static com.fenmeno.songs.ikhits.PlaylistManager.BROADCAST_PLAYLIST_SAVED;
import static com.fenmeno.songs.ikhits.PlaylistManager.createLoadIntent;
import static com.fenmeno.songs.ikhits.PlaylistManager.getActionPrefix;
import static com.fenmeno.songs.ikhits.PlaylistManager.getCurrentPlaylist;
import static com.fenmeno.songs.ikhits.PlaylistManager.getStoredStatus;
import static com.fenmeno.songs.ikhits.PlaylistManager.isExpanding;
import static com.fenmeno.songs.ikhits.PlaylistManager.isLoading;
import static com.fenmeno.songs.ikhits.PlaylistManager.isSaving;
import static com.fenmeno.songs.ikhits.PlaylistManager.setCurrentPlaylist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final Class<PlaylistManager> SERVICE = PlaylistManager.class;
    /**
     * Intent extras are named by this prefix followed by a key such as FILENAME, STATUS or
     * PLAYLIST_ID.
     */
    private static final String EXTRA = "com.fenmeno.songs.ikhits.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Index of the next unread entry in received; only next() advances it.
     */
    private int taken;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        // The current playlist is static, so without this a test could see one left over from an
        // earlier test.
        setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT); // the manager's broadcasts carry it
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering stops this test's receiver from collecting broadcasts sent by later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent intent(String action, String filename) {
        // An explicit intent to the service class with a prefixed action and no data URI.
        Intent intent = new Intent(getActionPrefix() + action, null, app, SERVICE);
        // A null filename leaves the FILENAME extra out, as the CANCEL intents and the unnamed
        // EXPAND and SAVE intents need.
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private static ServiceController<?> start(Intent intent) {
        // Creates a new service instance and delivers the intent with start id 1. Later intents to
        // the same instance reuse the controller with ids 2, 3 and 4.
        return Robolectric.buildService(SERVICE, intent).create().startCommand(0, 1);
    }

    /** Waits for the next local broadcast and checks its action. */
    private Intent next(String action) throws InterruptedException {
        // Polls every 10 ms for up to 10 s. Each pass runs the main looper so that broadcasts
        // posted to it reach the receiver.
        for (long end = System.currentTimeMillis() + 10000; received.size() <= taken; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            // The count is checked again after idling, so a broadcast delivered on the final pass
            // still counts before the time limit fails the test.
            if (received.size() <= taken && System.currentTimeMillis() > end) {
                fail("no broadcast " + action);
            }
        }
        // Each call takes exactly one broadcast, so a test must call next() once for every
        // broadcast it expects, in order.
        Intent intent = received.get(taken++);
        assertEquals(action, intent.getAction());
        return intent;
    }

    private static Playlist playlist() {
        // Every playback field is set away from its default (index 1, shuffled, position 12345,
        // repeat mode 2), so a round trip shows that each field survives.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl-7", "Road trip");
        expander.currentIndex = 1;
        expander.shuffled = true;
        expander.currentPosition = 12345L;
        expander.repeatMode = 2;
        // The four arrays line up element by element: track i takes file, title, description and
        // type from element i of each array.
        return expander.expand(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"About a", "About b"}, new String[] {"audio", "video"}).getResult();
    }

    /**
     * Flattens a playlist into one pipe-separated string so that a single assertEquals compares
     * every field and track. For example, playlist() gives the string checked in the first test.
     */
    private static String describe(Playlist p) {
        StringBuilder s = new StringBuilder(p.playlistId + "|" + p.title + "|" + p.currentIndex + "|"
                + p.shuffled + "|" + p.currentPosition + "|" + p.repeatMode);
        for (Playlist.Track t : p.tracks) {
            s.append("|" + t.file + "," + t.title + "," + t.description + "," + t.trackType);
        }
        return s.toString();
    }

    private static String checks(Application c) {
        // One letter per check, with "-" when it is false; "---" means nothing is reported as
        // loading, saving or expanding.
        return (isLoading(c) ? "L" : "-") + (isSaving(c) ? "S" : "-") + (isExpanding(c) ? "E" : "-");
    }

    /** Loads the file back into a cleared current playlist and returns it. */
    private Playlist loadBack(String filename) throws InterruptedException {
        // Clearing first proves that the returned playlist came from the file and was not left
        // over.
        setCurrentPlaylist(null);
        start(createLoadIntent(app, filename));
        Intent loaded = next(BROADCAST_PLAYLIST_LOADED);
        assertEquals(filename, loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(getCurrentPlaylist().playlistId, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        return getCurrentPlaylist();
    }

    @Test
    public void savedPlaylistLoadsBackWithItsStateAndTracks() throws Exception {
        setCurrentPlaylist(playlist());
        start(intent("action.SAVE", "trip.pl"));
        assertEquals("trip.pl", next(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA + "FILENAME"));

        assertEquals("pl-7|Road trip|1|true|12345|2|a.mp3,A,About a,audio|b.mp3,B,About b,video", describe(loadBack("trip.pl")));
        // A successful load stores FRESH, and none of the three checks reports work in progress.
        assertEquals(PlaylistStatus.FRESH, getStoredStatus(app));
        assertEquals("---", checks(app));
    }

    @Test
    public void missingStaleAndGarbageFilesAreNotLoaded() throws Exception {
        start(createLoadIntent(app, "missing.pl"));
        assertEquals("NOT_FOUND", next(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA + "STATUS"));

        // Saved a minute over the default 24 h limit, which applies when no max age is given.
        setCurrentPlaylist(playlist());
        start(intent("action.SAVE", "old.pl"));
        next(BROADCAST_PLAYLIST_SAVED);
        // Overwrites the file's leading 8 bytes with a time 24 h and one minute ago: 86400000 ms
        // is 24 h and 60000 ms is one minute.
        try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath("old.pl"), "rw")) {
            file.writeLong(System.currentTimeMillis() - 86400000L - 60000L);
        }
        // Built with intent() rather than createLoadIntent, with no max-age extra, so the default
        // limit decides that the file is STALE.
        start(intent("action.LOAD", "old.pl"));
        Intent stale = next(BROADCAST_PLAYLIST_NOT_LOADED);
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals("old.pl", stale.getStringExtra(EXTRA + "FILENAME"));

        try (FileOutputStream out = app.openFileOutput("garbage.pl", Context.MODE_PRIVATE)) {
            // Three bytes that cannot be read as a playlist, which gives ERROR_LOADING rather than
            // NOT_FOUND.
            out.write(new byte[] {1, 2, 3});
        }
        start(createLoadIntent(app, "garbage.pl"));
        assertEquals("ERROR_LOADING", next(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandUsesTheArraysKeepsThePlaybackStateAndCanSave() throws Exception {
        setCurrentPlaylist(playlist());
        // EXPAND takes the tracks from four array resources. The expected string keeps the id,
        // title, index, shuffle flag, position and repeat mode of the current playlist and
        // replaces only the tracks.
        Intent expand = intent("action.EXPAND", "unsaved.pl")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        ServiceController<?> service = start(expand);
        assertEquals("pl-7", next(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        String expanded = "pl-7|Road trip|1|true|12345|2|songs/first.mp3,First song,The first song,audio"
                + "|songs/second.mp3,Second song,The second song,audio|songs/third.mp3,Third song,The third song,audio";
        assertEquals(expanded, describe(getCurrentPlaylist()));
        // The expanded playlist is also expected in AudioService.expandedPlaylist, not only as the
        // current playlist.
        assertEquals(expanded, describe(AudioService.expandedPlaylist));

        // Intents are handled in turn, so the second EXPAND's broadcasts follow the first's.
        service.withIntent(new Intent(expand).putExtra(EXTRA + "FILENAME", "expanded.pl")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)).startCommand(0, 2);
        // The copied EXPAND, now with expanded.pl and SAVE_AFTER_EXPANDING, goes to the same
        // instance as start id 2. It answers EXPANDED first and SAVED second.
        next(BROADCAST_PLAYLIST_EXPANDED);
        assertEquals("expanded.pl", next(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA + "FILENAME"));
        // The first EXPAND named unsaved.pl without SAVE_AFTER_EXPANDING, and no file was written
        // for it.
        assertFalse(app.getFileStreamPath("unsaved.pl").exists());
        assertEquals(expanded, describe(loadBack("expanded.pl")));
    }

    @Test
    public void saveWithoutCurrentPlaylistReportsError() throws Exception {
        // setUp left no current playlist, so SAVE answers BROADCAST_ERROR and not
        // BROADCAST_PLAYLIST_SAVED.
        start(intent("action.SAVE", "nothing.pl"));
        Intent error = next(BROADCAST_ERROR);
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("nothing.pl", error.getStringExtra(EXTRA + "FILENAME"));
        assertFalse(app.getFileStreamPath("nothing.pl").exists());
    }

    @Test
    public void cancelledServiceReportsCancelledAndStatusChecksFollowTheStoredStatus() throws Exception {
        setCurrentPlaylist(playlist());
        start(intent("action.SAVE", "kept.pl"));
        next(BROADCAST_PLAYLIST_SAVED);
        // Cleared so that a null after the cancelled load shows the file was never applied.
        setCurrentPlaylist(null);

        // CANCEL reaches the instance before the LOAD, so the load is discarded.
        ServiceController<?> service = start(intent("action.CANCEL", null));
        // Start id 2 reaches the instance that already handled CANCEL as start id 1.
        service.withIntent(createLoadIntent(app, "kept.pl")).startCommand(0, 2);
        Intent error = next(BROADCAST_ERROR);
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("kept.pl", error.getStringExtra(EXTRA + "FILENAME"));
        assertNull(getCurrentPlaylist());
        // The cancellation is stored as the status, yet all three checks read false for it.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, getStoredStatus(app));
        assertEquals("---", checks(app));

        // A cancelled EXPAND answers CANCELLED_EXPANDING alone: the next broadcast is the following SAVE's.
        setCurrentPlaylist(playlist());
        // The instance stays cancelled, so this EXPAND (start id 3, with no resource ids) answers
        // only CANCELLED_EXPANDING and no EXPANDED.
        service.withIntent(intent("action.EXPAND", null)).startCommand(0, 3);
        service.withIntent(intent("action.SAVE", null)).startCommand(0, 4);
        assertEquals("CANCELLED_EXPANDING", next(BROADCAST_ERROR).getStringExtra(EXTRA + "STATUS"));
        // The SAVE has no filename and reports ERROR_SAVING even though a current playlist is set.
        assertEquals("ERROR_SAVING", next(BROADCAST_ERROR).getStringExtra(EXTRA + "STATUS"));

        // The checks read the status stored under the manager's preferences name; EXPANDING counts as all three.
        String prefs = getActionPrefix().substring(0, getActionPrefix().length() - 1);
        for (String[] c : new String[][] {{"LOADING", "L--"}, {"SAVING", "-S-"}, {"EXPANDING", "LSE"}}) {
            // commit() writes synchronously, so the checks on the next line read the new value.
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", c[0]).commit();
            // c[0] is the failure message, so a failing case names the status it stored.
            assertEquals(c[0], c[1], checks(app));
        }
    }
}
