/*
 * Keeps, in static fields, the latest playlist handed over by each of the two PlaylistManager
 * callbacks: one field for a loaded playlist and one for an expanded one. Each call replaces the
 * previous value.
 */
package com.fenmeno.songs.ikhits;

/**
 * Stand-in, not the app's playback service: that service is not among these sources, and a player
 * would outgrow the two calls that the PlaylistManager makes of it. It only keeps the playlist
 * that each call hands it.
 */
public class AudioService {
    /**
     * volatile, so a value written on PlaylistManager's worker thread is seen by any thread that
     * reads it later.
     */
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
