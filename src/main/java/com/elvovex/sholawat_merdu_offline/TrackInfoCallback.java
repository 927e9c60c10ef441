package com.elvovex.sholawat_merdu_offline;

final class TrackInfoCallback implements TrackInfoListener {

    final Audioplayer_1602854864_ae5481aec0 audioPlayer;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1602854864_ae5481aec0 player, AudioItem item) {
        this.audioPlayer = player;
        this.item = item;
    }

    /**
     * Fills in the track details from the received info, or blanks them when there is none,
     * and shows the info dialog.
     *
     * @param result the track info, or null.
     */
    @Override
    public final void onTrackInfo(TrackInfo result) {
        // The dialog is cleared first, and every field is set before infoReady and
        // showDialog(DIALOG_TRACK_INFO), so the dialog never shows a partial mix.
        this.audioPlayer.removeDialog(Audioplayer_1602854864_ae5481aec0.DIALOG_READING_INFO);
        Audioplayer_1602854864_ae5481aec0.clearTrackInfo(this.audioPlayer);
        this.audioPlayer.trackTitle = this.item.title;
        if (result != null) {
            this.audioPlayer.trackArtist = result.artist;
            this.audioPlayer.infoArtist = result.albumArtist;
            this.audioPlayer.infoAlbum = result.album;
        } else {
            // Blank strings rather than null when no info arrived.
            this.audioPlayer.trackArtist = "";
            this.audioPlayer.infoArtist = "";
            this.audioPlayer.infoAlbum = "";
        }

        this.audioPlayer.infoExtra = "";
        this.audioPlayer.itemDescription = this.item.description;
        Audioplayer_1602854864_ae5481aec0.composeInfoText(this.audioPlayer);
        this.audioPlayer.infoReady = true;
        Audioplayer_1602854864_ae5481aec0.removeTrackInfoDialog(this.audioPlayer);
        this.audioPlayer.showDialog(Audioplayer_1602854864_ae5481aec0.DIALOG_TRACK_INFO);
    }
}
