/*
 * Only a static holder: both callbacks replace one volatile reference, so readers on any thread
 * see the playlist set last.
 */
package com.elvovex.sholawat_merdu_offline;

/**
 * Keeps the playlist that the PlaylistManagers last loaded or expanded.
 */
final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
