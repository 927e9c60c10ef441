/*
 * Activity that binds to AudioCacheService, switching it to its own cache file, and starts the
 * playlist manager to load the saved playlist; the results come back as local broadcasts. When no
 * playlist is saved, it builds a header from resources and has it expanded and saved; otherwise
 * the current playlist fills the grid. Taps play through PlaylistResolver. Long presses read tags
 * on a worker thread into the info fields, which the static helpers change on behalf of callback
 * classes. audioCache is null until the service connects, and every use checks it.
 */
package com.elvovex.sholawat_merdu_offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: shows the playlist's tracks in a grid; a tap plays a track, a long press shows its
 * info. Tracks are fetched into AudioCacheService's cache before they play.
 */
public class Audioplayer_1602854864_ae5481aec0 extends Activity {

    static final String CACHE_FILE_NAME = "audio_cache";
    static final String PLAYLIST_FILE_NAME = "playlist";
    /** Settings: "track_folder" is the folder that track files are fetched from. */
    static final String SETTINGS = "settings";
    static final String SETTING_TRACK_FOLDER = "track_folder";
    static final int GRID_COLUMNS = 3;
    /**
     * Ids for showDialog; onCreateDialog builds each dialog once, and it is reused until removed.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_READING_INFO = 3;

    /**
     * The info callbacks fill the info fields, clearTrackInfo resets them and composeInfoText
     * joins them into infoText; lastError keeps the message of the last failed playback.
     */
    String lastError, trackTitle, trackArtist, infoArtist, infoAlbum, infoExtra, itemDescription;
    boolean infoReady;
    String infoText = "";
    AudioCacheControl audioCache;
    RecyclerView grid;
    /**
     * Backs the adapter and is refilled in place, so the adapter keeps its reference.
     */
    final List<AudioItem> items = new ArrayList<>();
    /**
     * At most one player exists: it is released before being replaced and in onDestroy.
     */
    MediaPlayer mediaPlayer;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Switched right after binding, so later play and info requests work on the player's
            // own cache file.
            audioCache.switchCacheFile(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action in the filter, LOADED or EXPANDED, shows the current playlist.
            if (Audioplayer_1602854864_ae5481aec0_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
                expandAppPlaylist();
            else
                showPlaylist(Audioplayer_1602854864_ae5481aec0_PlaylistManager.getCurrentPlaylist());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The support library's R is not on hand, so the grid is made in code, not inflated.
        grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, GRID_COLUMNS));
        grid.setAdapter(new TrackAdapter());
        setContentView(grid);

        IntentFilter filter = new IntentFilter(Audioplayer_1602854864_ae5481aec0_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1602854864_ae5481aec0_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1602854864_ae5481aec0_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // An IntentFilter matches only intents whose every category it lists, so this filter
        // matches broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // The receiver is registered before the load starts, so the result broadcast cannot be
        // missed.
        bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
        startService(Audioplayer_1602854864_ae5481aec0_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and binding made in onCreate and frees the player.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        if (mediaPlayer != null)
            mediaPlayer.release();
        super.onDestroy();
    }

    /**
     * No playlist is saved yet: the app's header becomes current and is expanded from the app's
     * string arrays, then saved.
     */
    private void expandAppPlaylist() {
        Playlist header = new Playlist();
        header.id = getString(R.string.playlist_id);
        header.name = getString(R.string.playlist_name);
        header.title = getString(R.string.playlist_title);
        header.author = getString(R.string.playlist_author);
        header.description = getString(R.string.playlist_description);
        // A folder saved in settings takes precedence over the resource default.
        header.folder = getSharedPreferences(SETTINGS, MODE_PRIVATE)
                .getString(SETTING_TRACK_FOLDER, getString(R.string.track_folder));
        Audioplayer_1602854864_ae5481aec0_PlaylistManager.setCurrentPlaylist(header);

        // An explicit intent carrying the resource ids of four parallel arrays, plus the file name
        // and flag for saving the expanded playlist.
        Intent expand = new Intent(Audioplayer_1602854864_ae5481aec0_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1602854864_ae5481aec0_PlaylistManager.class);
        expand.putExtra(Audioplayer_1602854864_ae5481aec0_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        expand.putExtra(Audioplayer_1602854864_ae5481aec0_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        expand.putExtra(Audioplayer_1602854864_ae5481aec0_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        expand.putExtra(Audioplayer_1602854864_ae5481aec0_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        expand.putExtra(Audioplayer_1602854864_ae5481aec0_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE_NAME);
        expand.putExtra(Audioplayer_1602854864_ae5481aec0_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expand);
    }

    private void showPlaylist(Playlist playlist) {
        // A broadcast that arrives before any playlist is current leaves the grid unchanged.
        if (playlist == null)
            return;
        items.clear();
        for (int i = 0; i < playlist.files.length; i++)
            items.add(new AudioItem(playlist.titles[i], playlist.descriptions[i], playlist.folder + playlist.files[i]));
        grid.getAdapter().notifyDataSetChanged();
    }

    void play(AudioItem item) {
        // Taps before the service connects are ignored; each tap gets its own resolver.
        if (audioCache != null)
            new PlaylistResolver(this, audioCache).load(item, new PlaylistItemCallback(this, item));
    }

    /** Plays the file that the item resolved to. */
    static void playResult(Audioplayer_1602854864_ae5481aec0 player, AudioItem item, PlaylistResult result) {
        // The previous player is released first, so two tracks never play at once.
        if (player.mediaPlayer != null)
            player.mediaPlayer.release();
        player.mediaPlayer = new MediaPlayer();
        try {
            player.mediaPlayer.setDataSource(result.path);
            // prepare is synchronous and blocks the calling thread until the file is ready.
            player.mediaPlayer.prepare();
            player.mediaPlayer.start();
            player.setTitle(item.title);
        } catch (IOException e) {
            // On failure the message is kept and the new player freed, so onDestroy and the next
            // play find none; the title changes only on success.
            player.lastError = e.toString();
            player.mediaPlayer.release();
            player.mediaPlayer = null;
        }
    }

    /**
     * Shows DIALOG_READING_INFO while the tags of the item's downloaded file are read off the UI
     * thread, then DIALOG_TRACK_INFO with them.
     */
    void showTrackInfo(final AudioItem item) {
        showDialog(DIALOG_READING_INFO);
        // Without a bound cache or a downloaded file, nothing is read and TrackInfoUpdater runs at
        // once, since this method is called on the UI thread.
        if (audioCache == null || !audioCache.isDownloaded(item.uri)) {
            runOnUiThread(new TrackInfoUpdater(this, item));
            return;
        }
        // Fetched here so the worker thread never touches audioCache.
        final String path = audioCache.getItemPath(item.uri);
        new Thread(() -> {
            try {
                TrackInfo info = TrackInfo.read(path);
                runOnUiThread(() -> new TrackInfoCallback(this, item).onTrackInfo(info));
            } catch (Exception e) {
                // Any failure, not only an IOException, ends in the error toast on the UI thread.
                runOnUiThread(new TrackInfoErrorToast(this));
            }
        }).start();
    }

    /** Clears the info of the last track shown. */
    static void clearTrackInfo(Audioplayer_1602854864_ae5481aec0 player) {
        player.infoReady = false;
        player.trackTitle = player.trackArtist = player.infoArtist = player.infoAlbum = null;
        player.infoExtra = player.itemDescription = null;
        player.infoText = "";
    }

    /** Composes the info dialog's text from the info fields, leaving out the blank ones. */
    static void composeInfoText(Audioplayer_1602854864_ae5481aec0 player) {
        String[] lines = {label(player, R.string.info_artist, player.trackArtist),
                label(player, R.string.info_album_artist, player.infoArtist),
                label(player, R.string.info_album, player.infoAlbum), player.infoExtra, player.itemDescription};
        // label gives the formatted line or an empty string. E.g. with only trackArtist and
        // itemDescription set, the result is two lines with no leading newline, since the
        // separator goes in only before a second line.
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            if (!TextUtils.isEmpty(line))
                text.append(text.length() > 0 ? "\n" : "").append(line);
        }
        player.infoText = text.toString();
    }

    private static String label(Context context, int format, String value) {
        return (TextUtils.isEmpty(value) ? "" : context.getString(format, value));
    }

    /** Drops the old info dialog so that the next showDialog builds it afresh. */
    static void removeTrackInfoDialog(Audioplayer_1602854864_ae5481aec0 player) {
        player.removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The title and text are those held when the dialog is first built, hence
        // removeTrackInfoDialog before new info is shown.
        if (id == DIALOG_TRACK_INFO)
            return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        if (id == DIALOG_READING_INFO)
            return new AlertDialog.Builder(this).setMessage(R.string.reading_track_info).create();
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // Padding is in pixels.
            view.setPadding(16, 32, 16, 32);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = items.get(position);
            TextView view = (TextView) holder.itemView;
            view.setText(item.title);
            // Listeners are set at every bind because a recycled holder may show a different item.
            view.setOnClickListener(v -> play(item));
            view.setOnLongClickListener(v -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
