package com.elvovex.sholawat_merdu_offline;

/**
 * Passes the load result for one item back to the player.
 */
final class PlaylistItemCallback implements PlaylistResolver.LoadCallback {

    final Audioplayer_1602854864_ae5481aec0 audioPlayer;
    final AudioItem item;

    PlaylistItemCallback(Audioplayer_1602854864_ae5481aec0 player, AudioItem item) {
        this.audioPlayer = player;
        this.item = item;
    }

    /**
     * Hands the result for the item on to the player.
     *
     * @param result the result resolved for the item.
     */
    @Override
    public final void onResult(PlaylistResult result) {
        Audioplayer_1602854864_ae5481aec0.playResult(this.audioPlayer, this.item, result);
    }

    /**
     * Keeps the error message for the error codes -3 and -1.
     *
     * @param error the error message
     * @param code the error code
     */
    @Override
    public final void onError(String error, int code) {
        // Other codes are dropped, and lastError keeps its previous value.
        if (code == -3 || code == -1) {
            this.audioPlayer.lastError = error;
        }

    }
}
