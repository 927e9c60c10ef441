/*
 * Reads a media file's artist, album artist and album tags with MediaMetadataRetriever into an
 * immutable TrackInfo; read opens the file, queries the three keys and releases the retriever in a
 * finally block.
 */
package com.elvovex.sholawat_merdu_offline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a downloaded track.
 */
final class TrackInfo {

    final String artist;
    final String albumArtist;
    final String album;

    private TrackInfo(String artist, String albumArtist, String album) {
        this.artist = artist;
        this.albumArtist = albumArtist;
        this.album = album;
    }

    /**
     * Reads the tags of the file at path; null where it has none. Throws where the file cannot be
     * read. Slow: call it off the UI thread.
     */
    static TrackInfo read(String path) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String albumArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            // Null only when all three tags are missing; a partial set is kept.
            if (artist == null && albumArtist == null && album == null)
                return null;
            // A single missing tag becomes "", so a returned TrackInfo has no null fields.
            return new TrackInfo(artist != null ? artist : "", albumArtist != null ? albumArtist : "",
                    album != null ? album : "");
        } finally {
            // Runs on every path, including when setDataSource throws.
            retriever.release();
        }
    }
}
