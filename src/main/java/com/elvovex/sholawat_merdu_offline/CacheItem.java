/*
 * A mutable record whose public fields AudioCacheMap changes under its own lock; a new item starts
 * not downloaded, in READY, with an empty path and zero progress.
 */
package com.elvovex.sholawat_merdu_offline;

/**
 * One entry of an AudioCacheMap: the URI it was fetched from, its local path and its download
 * state.
 */
public class CacheItem
	{
	public enum DownloadState
		{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
		}

	public String uri = "";
	public String path = "";
	public boolean downloaded;
	public DownloadState state = DownloadState.READY;
	public int progress;

	CacheItem(String uri)
		{
		this.uri = uri;
		}

	public static CacheItem empty()
		{
		return new CacheItem("");
		}
	}
