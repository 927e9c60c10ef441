/*
 * Runs on IntentService's worker thread, one intent at a time. It opens the named file in the
 * app's files folder, reads it into a fresh map, registers that map and reports the outcome as a
 * local broadcast. A missing file and a read failure are told apart by separate broadcasts.
 */
package com.elvovex.sholawat_merdu_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into a map, registers it under that name
 * (AudioCacheService.registerCache) and broadcasts AudioCacheLoader.broadcast.LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and the MERGE_AND_DELETE it was started with.
 */
public class AudioCacheLoader extends IntentService
	{
	private static final String EXTRA_MERGE_AND_DELETE = "com.example.sholawat_merdu_offline.extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
		{
		super("AudioCacheLoader");
		}

	/**
	 * AudioCacheUpdater uses this too. The map gets the default capacity and no delete listener,
	 * and a FileNotFoundException from openFileInput is passed on, so callers can treat a missing
	 * file apart from other errors.
	 */
	static AudioCacheMap load(Context context, String fileName) throws IOException
		{
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (InputStream in = new BufferedInputStream(context.openFileInput(fileName)))
			{
			map.read(in);
			}
		return map;
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
		String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		String result = "LOADED";
		try
			{
			AudioCacheService.registerCache(fileName, load(this, fileName));
			}
		catch (FileNotFoundException e)
			{
			result = "FILE_NOT_FOUND";
			}
		catch (IOException e)
			{
			e.printStackTrace();
			result = "ERROR";
			}
		Intent broadcast = new Intent("com.example.sholawat_merdu_offline.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		}
	}
