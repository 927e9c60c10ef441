package com.elvovex.sholawat_merdu_offline;

/**
 * Unlike TrackInfoCallback, this fills only the title and description and blanks the artist, album
 * and extra fields.
 */
final class TrackInfoUpdater implements Runnable {

    final Audioplayer_1602854864_ae5481aec0 audioPlayer;
    final AudioItem item;

    TrackInfoUpdater(Audioplayer_1602854864_ae5481aec0 player, AudioItem sel) {
        this.audioPlayer = player;
        this.item = sel;
    }

    /**
     * Shows the info dialog with only the item's own title and description.
     */
    @Override
    public final void run() {
        this.audioPlayer.removeDialog(3);
        Audioplayer_1602854864_ae5481aec0.access$5300(this.audioPlayer);
        Audioplayer_1602854864_ae5481aec0.access$5500(this.audioPlayer);
        this.audioPlayer.trackTitle = this.item.title;
        this.audioPlayer.trackArtist = "";
        this.audioPlayer.infoArtist = "";
        this.audioPlayer.infoAlbum = "";
        this.audioPlayer.infoExtra = "";
        this.audioPlayer.itemDescription = this.item.description;
        Audioplayer_1602854864_ae5481aec0.access$5100(this.audioPlayer);
        this.audioPlayer.infoReady = true;
        this.audioPlayer.showDialog(2);
    }
}
