/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts and a status stored in private
 * SharedPreferences. A load reads the header first and rejects files older than the requested age.
 * It then reads the full playlist and hands it to AudioService. An expand builds a new playlist
 * from the current one plus string-array resources and may save it, while a save writes the
 * current playlist to a file. The static currentPlaylist carries the playlist between these steps
 * and to callers, and cancel requests reach the active loader or expander through onStartCommand.
 */
package com.elvovex.sholawat_merdu_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Because this extends IntentService, onHandleIntent runs queued intents in order on one
 * background thread, while onStartCommand and onDestroy run on the main thread; the fields both
 * sides touch are volatile for that reason.
 */
public class Audioplayer_1602854864_ae5481aec0_PlaylistManager extends IntentService {

    /**
     * Action strings select the branch in onHandleIntent; CANCEL is acted on in onStartCommand
     * instead.
     */
    static final String ACTION_LOAD = "com.elvovex.sholawat_merdu_offline.Audioplayer_1602854864_ae5481aec0.PlaylistManager.action.LOAD";

    static final String ACTION_EXPAND = "com.elvovex.sholawat_merdu_offline.Audioplayer_1602854864_ae5481aec0.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.elvovex.sholawat_merdu_offline.Audioplayer_1602854864_ae5481aec0.PlaylistManager.action.SAVE";

    static final String ACTION_CANCEL = "com.elvovex.sholawat_merdu_offline.Audioplayer_1602854864_ae5481aec0.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared by request and result intents; EXTRA_STATUS is put only on outgoing
     * broadcasts.
     */
    static final String EXTRA_FILENAME = "com.elvovex.sholawat_merdu_offline.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.elvovex.sholawat_merdu_offline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.elvovex.sholawat_merdu_offline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvovex.sholawat_merdu_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvovex.sholawat_merdu_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.elvovex.sholawat_merdu_offline.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.elvovex.sholawat_merdu_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvovex.sholawat_merdu_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.elvovex.sholawat_merdu_offline.PlaylistManager.extra.STATUS";

    static final String PREFS_NAME = "com.elvovex.sholawat_merdu_offline.Audioplayer_1602854864_ae5481aec0.PlaylistManager";
    static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * These are sent only through LocalBroadcastManager, so receivers must register with it inside
     * this app.
     */
    static final String BROADCAST_ERROR = "com.elvovex.sholawat_merdu_offline.Audioplayer_1602854864_ae5481aec0.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = "com.elvovex.sholawat_merdu_offline.Audioplayer_1602854864_ae5481aec0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elvovex.sholawat_merdu_offline.Audioplayer_1602854864_ae5481aec0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.elvovex.sholawat_merdu_offline.Audioplayer_1602854864_ae5481aec0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.elvovex.sholawat_merdu_offline.Audioplayer_1602854864_ae5481aec0.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Static, so it outlives any one service instance; the loaded and expanded broadcast helpers
     * set it, and the expand and save branches read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the value last persisted by setStatus; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the reader during a load and the writer during a save, since savePlaylist replaces it;
     * onDestroy uses status to tell which one it is.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel request and checked before expanding and after loading.
     */
    private volatile boolean cancelled;

    public Audioplayer_1602854864_ae5481aec0_PlaylistManager() {
        super("Audioplayer_1602854864_ae5481aec0_PlaylistManager");
    }

    /**
     * The explicit 0 keeps onHandleIntent from applying its one-day default, which it uses only
     * when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602854864_ae5481aec0_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A 0 (zero) age limit disables the age check of the loaded playlist
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers depend on this, and onCreate runs before any intent is delivered.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we are saving the playlist we don't cancel the loader (only the expander).
        // Otherwise, we cancel the loader too
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isStarted()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.hasFailed()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handling cancel here, before super queues the intent, lets it take effect while
            // earlier work is still running on the worker thread.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                // Cancel the loader and/or specified expander
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent still reaches super and is queued; onHandleIntent then ignores that
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String playlistAction = intent.getAction();
            if (playlistAction != null) {
                if (ACTION_LOAD.equals(playlistAction)) {
                    // set current status
                    setStatus(PlaylistStatus.LOADING);
                    // get parameters from the intent
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // max age of the playlist file
                    long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                    if (filename != null && !"".equals(filename)) {
                        // load the playlist
                        Playlist playlist = loadPlaylist(filename, maxAge);
                        // if it has been cancelled, report the cancellation as an error
                        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                            return;
                        }
                        // broadcast messages
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // NOT_LOADED carries whatever status loadPlaylist left: STALE,
                            // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
                            // failure right after the header.
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Repost the current status
                            statusIntent.putExtra(EXTRA_STATUS, status.name());
                            statusIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(statusIntent);
                        }
                    } else {
                        // Reached for a null or empty filename, so nothing was read.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    }
                } else if (ACTION_EXPAND.equals(playlistAction)) {
                    // set current status
                    setStatus(PlaylistStatus.EXPANDING);
                    // Reads the static field once so the whole expansion works on one snapshot
                    // even if setCurrentPlaylist is called meanwhile.
                    Playlist loadedPlaylist = currentPlaylist;
                    String playlistId = null;
                    Playlist playlist = null;
                    if (loadedPlaylist != null) {
                        // get parameters from the intent
                        playlistId = loadedPlaylist.id;
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // An empty filename turns saving off even when the flag is true;
                        // savePlaylist repeats the null and empty checks.
                        boolean saveExpandedPlaylist = !"".equals(filename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                        // if cancelled don't create the expander
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, loadedPlaylist.id);
                            return;
                        } else if (loadedPlaylist != null) {
                            // if playlist isn't loaded we can't expand it!
                            // get resources manager (we need to retrieve string arrays)
                            Resources res = getResources();
                            if (res != null) {
                                // create the expander object
                                expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                                if (expander != null) {
                                    // get string arrays
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descrs = res.getStringArray(descrsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // set playlist properties
                                    expander.folder = loadedPlaylist.folder;
                                    expander.title = loadedPlaylist.title;
                                    expander.author = loadedPlaylist.author;
                                    expander.description = loadedPlaylist.description;
                                    expander.artwork = loadedPlaylist.artwork;
                                    expander.titles = loadedPlaylist.titles;
                                    expander.files = loadedPlaylist.files;
                                    expander.trackTypes = loadedPlaylist.trackTypes;
                                    // expand the playlist and create the new one
                                    playlist = expander.addTracks(files, titles, descrs, trackTypes).build();
                                }
                            }
                        }
                        // check if cancelled
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                        // broadcast messages
                        if (playlist != null) {
                            // EXPANDED is written first; when saving follows, savePlaylist
                            // overwrites it with SAVING and then SAVED or ERROR_SAVING, so readers
                            // of the stored status see the save result last.
                            setStatus(PlaylistStatus.EXPANDED);
                            // update the playlist in AudioService class
                            AudioService.onPlaylistExpanded(playlist);
                            // update (expanded) playlist
                            broadcastPlaylistExpanded(playlist);
                            // save the playlist, if required
                            if (saveExpandedPlaylist)
                                savePlaylist(playlist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        // currentPlaylist was null, so there was nothing to expand and the error
                        // carries neither filename nor id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if (ACTION_SAVE.equals(playlistAction)) {
                    // set current status
                    setStatus(PlaylistStatus.SAVING);
                    // get parameters from the intent
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // save the currently loaded playlist
                    savePlaylist(currentPlaylist, filename);
                } else if (ACTION_CANCEL.equals(playlistAction)) {
                    // Do nothing here. The cancel request is handled in onStartCommand
                }
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. The value lives in preferences, so it
     * survives process restarts and can be read by any component without binding to the service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistSettings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistSettings != null && playlistSettings.contains(PREFS_STATUS_KEY)) {
            String statusName = playlistSettings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Like the two checks below, this reads the persisted status, so it reflects the last
     * setStatus call rather than whether the service is running now.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant above, e.g. ACTION_LOAD is this
     * prefix followed by "action.LOAD"; the EXTRA_ keys use a different prefix and do not match.
     */
    public static String getActionPrefix() {
        return "com.elvovex.sholawat_merdu_offline.Audioplayer_1602854864_ae5481aec0.PlaylistManager" + ".";
    }

    /**
     * The field is updated first, then persisted, so any broadcast sent afterwards reports the
     * same status that readStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences playlistSettings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor playlistEditor;
        if (playlistSettings != null) {
            playlistEditor = playlistSettings.edit();
            if (playlistEditor != null) {
                playlistEditor.putString(key, value.name());
                // commit writes synchronously, which blocks only the worker thread since every
                // setStatus call comes from onHandleIntent.
                playlistEditor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the header reads, the age check passes and the body reads.
     * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with no status
     * change when the loader reports cancellation or failure after the header.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus newStatus = null;
        // instantiate new Playlist Loader
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Load current playlist
                long now = System.currentTimeMillis();
                loader.readHeader(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                    return null;
                // With savedAt two days before now and maxAge one day, ageMS is 172800000, which
                // exceeds 86400000, so the file is STALE; a savedAt later than now gives a
                // negative age and is rejected too.
                long ageMS = now - loader.savedAt;
                // If maxAge is less or equal to zero, we don't discard the playlist
                // because of its age. Otherwise we check if it has expired
                if (maxAge > 0L && (ageMS < 0L || ageMS > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // update the playlist in the audio service
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to map a missing file to NOT_FOUND instead of ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        if (newStatus != null) {
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Writes through a loader wrapped around the playlist, replacing the loader field. Any path
     * that does not return early, whether a null playlist, a null or empty filename or an
     * IOException, ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every failure and cancellation goes through here; the status name tells receivers which case
     * it was, and the filename or id is added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errIntent = new Intent();
        errIntent.setAction(BROADCAST_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(errIntent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending so a receiver calling getCurrentPlaylist gets this playlist.
            setCurrentPlaylist(playlist);
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored here before any save, so the expand-then-save path and ACTION_SAVE both write
            // what is then currentPlaylist.
            setCurrentPlaylist(playlist);
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }

    /**
     * Carries only the filename; receivers find the saved playlist through getCurrentPlaylist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

}
