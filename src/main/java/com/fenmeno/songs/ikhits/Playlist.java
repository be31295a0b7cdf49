/*
 * Holds a playlist's identity, resume state and tracks, along with two helpers that build one on a
 * worker thread. PlaylistLoader writes and reads a binary DataOutputStream format in private
 * storage, and keeps its progress in a volatile state that another thread may set to CANCELLED.
 * PlaylistExpander builds a new playlist from four parallel string arrays, copying in resume state
 * that is set on it first. Both check for cancellation between tracks and leave their result unset
 * when cancelled.
 */
package com.fenmeno.songs.ikhits;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and title, the playback state to resume from, and its tracks.
 */
public class Playlist {
    String playlistId;
    String title;
    int currentIndex;
    boolean shuffled;
    long currentPosition;
    int repeatMode;
    /**
     * The list reference is fixed but its contents are not; the loader and the expander add tracks
     * to it before handing the playlist out.
     */
    final List<Track> tracks = new ArrayList<>();

    /** One track: its file, title, description and track type. */
    public static class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Private, so a Playlist comes only from a loader or from this class's helpers.
     */
    private Playlist(String playlistId, String title, int currentIndex, boolean shuffled, long currentPosition, int repeatMode) {
        this.playlistId = playlistId;
        this.title = title;
        this.currentIndex = currentIndex;
        this.shuffled = shuffled;
        this.currentPosition = currentPosition;
        this.repeatMode = repeatMode;
    }

    /** The playlist that the loader has read. */
    public Playlist(PlaylistLoader loader, Context context) {
        // The loader's playlist must be set, either by a finished load or by the saving
        // constructor; otherwise this throws NullPointerException.
        this(loader.playlist.playlistId, loader.playlist.title, loader.playlist.currentIndex,
                loader.playlist.shuffled, loader.playlist.currentPosition, loader.playlist.repeatMode);
        // The Track objects are shared with the loader's playlist, not copied; their fields are
        // final.
        tracks.addAll(loader.playlist.tracks);
    }

    /**
     * Loads a playlist from, or saves one to, the app's private file of a given name: the time of
     * saving, the id, the title, the playback state, then the tracks.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * volatile because PlaylistManager sets CANCELLED on the main thread while load() runs on
         * the worker.
         */
        volatile LoadState state = LoadState.PENDING;
        /** The time the loaded playlist was saved, in milliseconds. */
        long loadedAt;
        /**
         * Set by the saving constructor or by a load that read every track; a cancelled or failed
         * load leaves it unchanged.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file; stops early when cancelled. */
        public void load(Context context, String filename) throws IOException {
            // Setting RUNNING replaces whatever state was there before, including CANCELLED.
            state = LoadState.RUNNING;
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                loadedAt = in.readLong();
                // Java evaluates arguments left to right, so the fields are read in the order save
                // writes them: id, title, index, shuffle flag, position, repeat mode.
                Playlist read = new Playlist(in.readUTF(), in.readUTF(), in.readInt(), in.readBoolean(), in.readLong(), in.readInt());
                // The stored count drives the loop, and a count of zero or less reads no tracks.
                for (int i = in.readInt(); i > 0; i--) {
                    // A cancel returns without setting playlist or FINISHED, so the state stays
                    // CANCELLED and no result appears. try-with-resources still closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    read.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // Assigned only after every track was read, so a failure partway through keeps the
                // earlier playlist.
                playlist = read;
                state = LoadState.FINISHED;
            } catch (IOException e) {
                // Any read error sets FAILED, including FileNotFoundException from openFileInput
                // and EOFException from a short file. The original exception is rethrown so
                // callers can tell these cases apart.
                state = LoadState.FAILED;
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                // The save time goes first; load reads it back into loadedAt for PlaylistManager's
                // age check.
                out.writeLong(System.currentTimeMillis());
                // writeUTF throws on a null string and on text longer than 65535 encoded bytes, so
                // the id, the title and every track field must be non-null and within that length.
                out.writeUTF(playlist.playlistId);
                out.writeUTF(playlist.title);
                out.writeInt(playlist.currentIndex);
                out.writeBoolean(playlist.shuffled);
                out.writeLong(playlist.currentPosition);
                out.writeInt(playlist.repeatMode);
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.trackType);
                }
                // Set before the stream is closed, so a failure while closing still turns the
                // state into FAILED.
                state = LoadState.FINISHED;
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }
    }

    /** Builds the expanded playlist from string arrays of the tracks' files, titles, descriptions and types. */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, CANCELLED, FINISHED }

        /**
         * volatile for the same reason as the loader's state: cancel() is called from the main
         * thread.
         */
        volatile ExpandState state = ExpandState.PENDING;
        /**
         * These four are the resume state copied into the expanded playlist; they must be set
         * before expand() is called.
         */
        int currentIndex;
        boolean shuffled;
        long currentPosition;
        int repeatMode;
        private final String playlistId;
        private final String title;
        private Playlist result;

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /** One track for each file; arrays of unequal length give no playlist. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpandState.RUNNING;
            // Arrays of unequal length leave result null while the state still ends FINISHED, so
            // getResult returns null without any cancellation.
            if (files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length) {
                Playlist expanded = new Playlist(playlistId, title, currentIndex, shuffled, currentPosition, repeatMode);
                for (int i = 0; i < files.length; i++) {
                    // A cancel in the middle of the loop returns before result is set, so the
                    // partly built playlist is discarded.
                    if (isCancelled()) {
                        return this;
                    }
                    expanded.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
                result = expanded;
            }
            // Skipped when cancelled, so FINISHED never overwrites CANCELLED.
            if (!isCancelled()) {
                state = ExpandState.FINISHED;
            }
            return this;
        }

        /** The expanded playlist; null when it was cancelled or failed. */
        public Playlist getResult() {
            // Checks cancellation again when read, so a cancel that arrives after expand()
            // finished also hides the result.
            return isCancelled() ? null : result;
        }
    }
}
