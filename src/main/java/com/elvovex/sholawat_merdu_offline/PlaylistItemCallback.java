package com.elvovex.sholawat_merdu_offline;

/**
 * Passes the load result for one item back to the player.
 */
final class PlaylistItemCallback implements PlaylistResolver.LoadCallback {

    final Audioplayer_1602854864_ae5481aec0 audioPlayer;
    final AudioItem item;

    PlaylistItemCallback(Audioplayer_1602854864_ae5481aec0 player, AudioItem sel) {
        this.audioPlayer = player;
        this.item = sel;
    }

    /**
     * Hands the result for the item on to the player.
     *
     * @param result the result resolved for the item.
     */
    @Override
    public final void onResult(PlaylistResult result) {
        Audioplayer_1602854864_ae5481aec0.access$3300(this.audioPlayer, this.item, result);
    }

    /**
     * Keeps the error message for the error codes -3 and -1.
     *
     * @param error the error message
     * @param total the error code
     */
    @Override
    public final void onError(String error, int total) {
        // Other codes are dropped, and lastError keeps its previous value.
        if (total == -3 || total == -1) {
            this.audioPlayer.lastError = error;
        }

    }
}
