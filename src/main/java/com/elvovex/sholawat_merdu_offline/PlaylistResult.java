/*
 * Carries the local file path from which a resolved playlist item plays.
 */
package com.elvovex.sholawat_merdu_offline;

/**
 * What an item resolved to: the local file that plays it.
 */
final class PlaylistResult {

    final String path;

    PlaylistResult(String path) {
        this.path = path;
    }
}
