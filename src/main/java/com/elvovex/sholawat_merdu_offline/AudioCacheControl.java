/*
 * Operations a bound client performs on the audio cache, all keyed by the URI an item is fetched
 * from, plus a listener type for state changes; download requests, loading and switching the cache
 * file, cancellation, deletion and path lookups all go through it.
 */
package com.elvovex.sholawat_merdu_offline;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService (through ServiceBinder).
 */
public interface AudioCacheControl
	{
	/**
	 * Receives the item's key and its new download state.
	 */
	interface StatusListener
		{
		void onStatusChanged(String key, CacheItem.DownloadState state);
		}

	void setItemProgress(String fromUri, int progress);
	void setItemProgressState(String fromUri, int progress, CacheItem.DownloadState state);
	void setItemState(String fromUri, CacheItem.DownloadState state);
	void setItemFlag(String fromUri, boolean flag);
	boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	boolean download(String fromUri);
	void loadCacheFile(String fileName);
	void switchCacheFile(String fileName);
	void cancelDownload(String fromUri);
	boolean deleteItem(String fromUri);
	CacheItem getCacheItem(String fromUri);
	boolean isDownloaded(String fromUri);
	boolean containsItem(String fromUri);
	String getItemPath(String fromUri);
	String getItemTempPath(String fromUri);
	String getCacheDirectory();
	}
