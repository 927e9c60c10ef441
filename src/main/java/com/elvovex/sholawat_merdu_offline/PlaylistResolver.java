/*
 * Turns an AudioItem into a local file path through AudioCacheControl. If the cache marks the URI
 * downloaded and the file exists, the callback gets the path at once. Otherwise a local broadcast
 * receiver is registered and a download is started; the receiver reports a success, error or
 * cancel for this item, then unregisters itself. The error codes are -1 for failed, -2 for
 * cancelled and -3 for no connection.
 */
package com.elvovex.sholawat_merdu_offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Resolves a playlist item to the file that plays it, through AudioCacheService: the cached file
 * when the item is downloaded, else the file that a download brings.
 */
final class PlaylistResolver {

    interface LoadCallback {

        void onResult(PlaylistResult result);

        /**
         * @param error the message, for a failed download (code -1) or no connection (code -3)
         * @param code the error code; a cancelled download (-2) carries no message
         */
        void onError(String error, int code);
    }

    private static final String BROADCAST = "com.example.sholawat_merdu_offline.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.sholawat_merdu_offline.extra.";

    private final Context context;
    private final AudioCacheControl audioCache;

    PlaylistResolver(Context context, AudioCacheControl audioCache) {
        this.context = context;
        this.audioCache = audioCache;
    }

    void load(final AudioItem item, final LoadCallback callback) {
        String path = audioCache.getItemPath(item.uri);
        // The flag alone is not enough: a missing file sends the item through a download.
        if (audioCache.isDownloaded(item.uri) && new File(path).exists()) {
            callback.onResult(new PlaylistResult(path));
            return;
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Broadcasts carry the URI in FROM_URI or in FILE depending on the action, so
                // either one marks the broadcast as this item's.
                boolean mine = item.uri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
                        || item.uri.equals(intent.getStringExtra(EXTRA + "FILE"));
                // ALREADY_IN_CACHE is handled like DOWNLOADED; both give the path in TO_PATH.
                if (mine && (action.equals(BROADCAST + "DOWNLOADED") || action.equals(BROADCAST + "ALREADY_IN_CACHE"))) {
                    broadcastManager.unregisterReceiver(this);
                    callback.onResult(new PlaylistResult(intent.getStringExtra(EXTRA + "TO_PATH")));
                } else if (action.equals(BROADCAST + "ERROR")
                        && audioCache.getCacheItem(item.uri).state == CacheItem.DownloadState.ERROR) {
                    // A failed download's message comes in the FILE extra.
                    broadcastManager.unregisterReceiver(this);
                    // Matched by the item's cache state rather than by extras, since FILE here
                    // holds the message.
                    callback.onError(intent.getStringExtra(EXTRA + "FILE"), -1);
                } else if (mine && CacheItem.DownloadState.CANCELLED.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
                    broadcastManager.unregisterReceiver(this);
                    callback.onError(null, -2);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "ERROR");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before download is called, so no outcome broadcast for this item can be sent
        // before the receiver is listening.
        broadcastManager.registerReceiver(receiver, filter);
        // download returns false without a network; the receiver is removed so it does not linger.
        if (!audioCache.download(item.uri)) {
            broadcastManager.unregisterReceiver(receiver);
            callback.onError(context.getString(R.string.no_connection), -3);
        }
    }
}
