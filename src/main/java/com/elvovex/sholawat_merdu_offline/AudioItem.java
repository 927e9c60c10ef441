/*
 * An immutable value that the player builds from a playlist entry; its uri also keys the item in
 * the audio cache, as in isDownloaded and getItemPath.
 */
package com.elvovex.sholawat_merdu_offline;

/**
 * One track of the playlist, as the player shows and plays it.
 */
final class AudioItem {

    final String title;
    final String description;
    /** Where the track is fetched from: the playlist's folder and the track's file. */
    final String uri;

    AudioItem(String title, String description, String uri) {
        this.title = title;
        this.description = description;
        this.uri = uri;
    }
}
