/*
 * Callback that receives the tags read from a downloaded track.
 */
package com.elvovex.sholawat_merdu_offline;

interface TrackInfoListener {

    /** @param result the track's tags, or null where the file has none. */
    void onTrackInfo(TrackInfo result);
}
