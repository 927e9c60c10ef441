/*
 * Runnable that fills the player's info fields from the audio item alone, with artist, album and
 * extra text set to empty strings, and then shows the track-info dialog.
 */
package com.elvovex.sholawat_merdu_offline;

final class TrackInfoUpdater implements Runnable {

    final Audioplayer_1602854864_ae5481aec0 audioPlayer;
    final AudioItem item;

    TrackInfoUpdater(Audioplayer_1602854864_ae5481aec0 player, AudioItem item) {
        this.audioPlayer = player;
        this.item = item;
    }

    /**
     * Shows the info dialog with only the item's own title and description.
     */
    @Override
    public final void run() {
        this.audioPlayer.removeDialog(Audioplayer_1602854864_ae5481aec0.DIALOG_READING_INFO);
        Audioplayer_1602854864_ae5481aec0.clearTrackInfo(this.audioPlayer);
        Audioplayer_1602854864_ae5481aec0.removeTrackInfoDialog(this.audioPlayer);
        // Every field is assigned before composeInfoText runs and infoReady becomes true; the
        // order matches TrackInfoCallback, which differs in taking artist, album artist and album
        // from the fetched info when there is any.
        this.audioPlayer.trackTitle = this.item.title;
        this.audioPlayer.trackArtist = "";
        this.audioPlayer.infoArtist = "";
        this.audioPlayer.infoAlbum = "";
        this.audioPlayer.infoExtra = "";
        this.audioPlayer.itemDescription = this.item.description;
        Audioplayer_1602854864_ae5481aec0.composeInfoText(this.audioPlayer);
        this.audioPlayer.infoReady = true;
        this.audioPlayer.showDialog(Audioplayer_1602854864_ae5481aec0.DIALOG_TRACK_INFO);
    }
}
