/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and records progress as a PlaylistStatus, kept both
 * in a field and in private shared preferences. A load reads the file header, checks the saved
 * age, and on success makes the list the static current playlist. An expand needs that current
 * playlist, rebuilds it with tracks from four string-array resources, and may then save it; a save
 * writes the current playlist. A cancel request acts at once in onStartCommand by flagging the
 * loader and expander, so it does not wait in the queue behind running work.
 */
package com.elvovex.sholawat_merdu_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service methods that manage playlists: load, expand and/or save.
 */
public class Audioplayer_1581135533_32170e580a_PlaylistManager extends IntentService {
    /**
     * Prefix for action and broadcast names; the preferences file name below is the same text
     * without the trailing dot.
     */
    private static final String ROOT_PREFIX =
            "com.example.sholawat_merdu_offline.Audioplayer_1581135533_32170e580a.PlaylistManager.";
    private static final String PLAYLIST_MANAGER_PREFS =
            "com.example.sholawat_merdu_offline.Audioplayer_1581135533_32170e580a.PlaylistManager";
    // extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.example.sholawat_merdu_offline.PlaylistManager.extra.";

    /**
     * Request actions: LOAD, EXPAND and SAVE are handled in onHandleIntent, while CANCEL does its
     * work in onStartCommand.
     */
    private static final String ACTION_LOAD = ROOT_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ROOT_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ROOT_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ROOT_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, each with CATEGORY_DEFAULT added, so
     * they reach only receivers registered in this app's process.
     */
    private static final String ACTION_PLAYLIST_LOADED = ROOT_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ROOT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ROOT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ROOT_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ROOT_PREFIX + "broadcast.ERROR";

    /**
     * FILENAME is read from requests and also attached to outgoing broadcasts, and STATUS carries
     * the status name on failure broadcasts; the resource-id extras and SAVE_AFTER_EXPANDING are
     * read only when handling EXPAND.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // default maximum playlist age in milliseconds (one day)
    private static final long ONE_DAY = DateUtils.DAY_IN_MILLIS;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here resets it, so once set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value that setStatus writes to preferences; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each load, save or expand replaces the loader or expander, so cancellation in onStartCommand
     * or onDestroy reaches whichever one is in progress.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Static so the list outlives a single service instance and can be reached through the static
     * accessors; a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcast;

    /**
     * Public constructor.
     */
    public Audioplayer_1581135533_32170e580a_PlaylistManager() {
        super("Audioplayer_1581135533_32170e580a_PlaylistManager");
    }

    /**
     * Create an intent to load a playlist from the specified file. Handle this in onHandleIntent()
     * when received.
     * @param context the application context requesting the load.
     * @param filename the name of the file containing playlist data.
     * @return an intent to pass to the IntentService#onHandleIntent() method.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1581135533_32170e580a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist read the file however old it is; if this extra were
        // absent, onHandleIntent would apply a one-day limit instead.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist, or null when the file is missing, unreadable, stale, cancelled
     * or failed; every outcome except cancel or failure after the header read leaves a status
     * telling the caller which case occurred.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist thisList = null;
        if (playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                // The header gives savedAt, so age is checked before the full playlist is read; a
                // cancelled or failed header read returns null and leaves the status at LOADING.
                playlistStore.readHeader(this, fileName);
                if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
                    long difference = now - playlistStore.savedAt;
                    // Example: with maxAge one day (86,400,000 ms), a file saved two hours ago
                    // gives 7,200,000 and is read as FRESH, one saved 25 hours ago is STALE, and a
                    // savedAt in the future gives a negative difference and is also STALE.
                    if (maxAge <= 0 || (difference >= 0 && difference <= maxAge)) {
                        thisList = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(thisList);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return thisList;
    }

    /**
     * Static so other components can query progress without a service instance; UNKNOWN is
     * returned when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        //read the status from shared prefs, if it is stored there
        PlaylistStatus thisStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences ps = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (ps != null) {
            if (ps.contains("STATUS")) {
                // valueOf requires the stored text to be an exact PlaylistStatus constant name;
                // setStatus only ever stores name() values.
                thisStatus = PlaylistStatus.valueOf(ps.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        //return the status from prefs
        return thisStatus;
    }

    public static String getPackagePrefix() {
        return ROOT_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Success means a non-null playlist, a non-empty name and a write without IOException; every
     * other path ends in ERROR_SAVING plus an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist pl, String fileName) {
        boolean pass = false;
        if (pl != null && fileName != null) {
            if (!"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                playlistStore = new Playlist.PlaylistLoader(pl);
                if (playlistStore == null) {
                    return;
                } else {
                    try {
                        playlistStore.write(this, fileName);
                        pass = true;
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(fileName);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // pass is set only after write returns, so an IOException also lands here, as does a null
        // or empty filename.
        if (!pass) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field serves this instance, and the preference lets the static readStatus and isLoading
     * family see the same value from outside the service.
     */
    private void setStatus(PlaylistStatus thisStatus) {
        status = thisStatus;
        //set prefs STATUS string
        putStatusPref("STATUS", thisStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcast.sendBroadcast(broadcast);
    }

    private void putStatusPref(String key, PlaylistStatus thisStatus) {
        //sets the given key to a string value from the status enum
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, thisStatus.name());
                // commit writes synchronously, so a status read straight afterwards through
                // readStatus already sees the new value.
                edit.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // status has already been set by the caller, so receivers learn which failure occurred,
        // for example ERROR_SAVING or CANCELLED_EXPANDING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcast.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean thisBool = false;
        PlaylistStatus thisStatus = readStatus(context);
        if (thisStatus == PlaylistStatus.EXPANDING) {
            thisBool = true;
        }
        return thisBool;
    }

    static boolean isLoading(ContextWrapper context) {
        boolean thisBool = false;
        PlaylistStatus thisStatus = readStatus(context);
        // EXPANDING counts as loading here, and also as saving in isSaving, because an expand can
        // end with a save.
        if (thisStatus == PlaylistStatus.LOADING || thisStatus == PlaylistStatus.EXPANDING) {
            thisBool = true;
        }
        return thisBool;
    }

    static boolean isSaving(ContextWrapper context) {
        boolean thisBool = false;
        PlaylistStatus thisStatus = readStatus(context);
        if (thisStatus == PlaylistStatus.SAVING || thisStatus == PlaylistStatus.EXPANDING) {
            thisBool = true;
        }
        return thisBool;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before onStartCommand and
        // onHandleIntent, so every sender can rely on it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //this should stop loading and expanding and signal cancellation.
        if (status != PlaylistStatus.SAVING) {
            // While SAVING the loader is left running, so a write in progress is not cut short;
            // loading is stopped by marking its state CANCELLED.
            if (playlistStore != null && (playlistStore.isStarted() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, so an expand in progress can see the
        // cancellation.
        if (playlistBuilder != null && (playlistBuilder.isStarted() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist currentList = null;
            Playlist loadedList = null;
            Intent broadcast;
            // Reached only on the worker thread; intents queue and are handled one after another.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without a max-age extra a one-day limit applies, while createLoadIntent always
                // sends 0, meaning no limit.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, ONE_DAY);
                if (fileName != null && !"".equals(fileName)) { //ie. filename is set and valid
                    loadedList = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result, so a list read before the cancel
                    // arrived is still dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loadedList != null) { //ie. it is a valid list
                        currentList = loadedList;

                        if (currentList != null) {
                            broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded list becomes current before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist gets it.
                            currentPlaylist = currentList;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, currentList.id);
                            localBroadcast.sendBroadcast(broadcast);
                        }

                    } else {
                        // Covers NOT_FOUND, STALE and ERROR_LOADING, plus a header read that was
                        // cancelled or failed, where the status is still LOADING; receivers tell
                        // these apart by the STATUS extra.
                        broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcast.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String fileName = "";
                boolean pass = false;
                Playlist theList = null;
                // Expanding needs an existing current playlist, from an earlier load or
                // setCurrentPlaylist; without one, pass stays false and ERROR_EXPANDING is
                // reported with a null playlist id.
                currentList = currentPlaylist;
                String playlistId = null;
                boolean deferSave = false;
                boolean saveAfterExpanding = false;
                if (currentList != null) {
                    playlistId = currentList.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A missing filename extra is null, which is not equal to "", so deferSave is
                    // still set and the later save ends in ERROR_SAVING.
                    if (!"".equals(fileName) && saveAfterExpanding) {
                        deferSave = true;
                    }
                    // A cancel received before building starts returns here, so no expander is
                    // created and the current playlist is unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentList.id);
                        return;
                    } else if (currentList != null) {
                        //build the playlist by expanding from string array resources
                        Resources r = getResources();
                        if (r != null) {
                            // The new list keeps the current list's id, name, title, author,
                            // description, artwork and folder, and takes its tracks from the four
                            // resource arrays in matching order.
                            playlistBuilder = new Playlist.PlaylistExpander(currentList.id, currentList.name);
                            if (playlistBuilder != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                playlistBuilder.title = currentList.title;
                                playlistBuilder.author = currentList.author;
                                playlistBuilder.description = currentList.description;
                                playlistBuilder.artwork = currentList.artwork;
                                playlistBuilder.folder = currentList.folder;
                                theList = playlistBuilder.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // pass is true only when build returned a list; a cancelled build still goes
                    // to the cancellation check first.
                    pass = (theList != null);
                } else {
                    playlistId = null;
                }

                // Cancellation takes precedence over a built list, so a list built during a cancel
                // is discarded and never becomes current.
                if (currentList != null && playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (pass) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the built list, which becomes current just below.
                    AudioService.onPlaylistExpanded(theList);

                    if (theList != null) {
                        broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = theList;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, theList.id);
                        localBroadcast.sendBroadcast(broadcast);
                    }
                    // Saving runs after the expanded broadcast, so receivers hear EXPANDED first
                    // and then SAVED or the error broadcast.
                    if (deferSave) {
                        savePlaylist(theList, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }  else if (ACTION_SAVE.equals(action)) {
                // Saves whatever list is current at this moment, which may come from a load, an
                // expand or setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                //cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as the intent arrives, so cancelling here
            // does not wait behind the intent being handled on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // stopSelf leads to onDestroy, which also stops a running load or expand unless a
                // save is in progress.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
