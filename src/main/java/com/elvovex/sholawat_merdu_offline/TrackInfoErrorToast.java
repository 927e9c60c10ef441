package com.elvovex.sholawat_merdu_offline;

import android.widget.Toast;

/**
 * Toast and removeDialog() need the UI thread, so this must run there.
 */
final class TrackInfoErrorToast implements Runnable {

    final Audioplayer_1602854864_ae5481aec0 audioPlayer;

    TrackInfoErrorToast(Audioplayer_1602854864_ae5481aec0 player) {
        this.audioPlayer = player;
    }

    /**
     * Closes the dialog and reports that the track info could not be fetched.
     */
    @Override
    public final void run() {
        this.audioPlayer.removeDialog(Audioplayer_1602854864_ae5481aec0.DIALOG_READING_INFO);
        Toast.makeText(this.audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
