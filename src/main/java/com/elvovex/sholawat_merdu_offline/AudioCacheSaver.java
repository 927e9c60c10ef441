/*
 * On each start the service moves to the foreground. Its worker thread then looks up the map
 * registered under the given name and writes it to that private file, replacing the earlier
 * contents. A missing registration is reported as ERROR, just like a failed write, so every
 * request ends in exactly one broadcast.
 */
package com.elvovex.sholawat_merdu_offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the
 * app's files folder, then broadcasts AudioCacheSaver.broadcast.SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
	{
	static final String EXTRA_FILENAME = "com.example.sholawat_merdu_offline.extra.FILENAME";

	public AudioCacheSaver()
		{
		super("AudioCacheSaver");
		}

	/**
	 * The notification that a service started with startForegroundService shows while it works.
	 */
	static Notification foregroundNotification(Context context)
		{
		return new NotificationCompat.Builder(context, AudioCacheService.CHANNEL_ID)
			.setContentTitle(context.getString(R.string.status_saving_cache))
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.build();
		}

	/**
	 * map.write flushes its data, and try-with-resources closes the file even when writing fails.
	 */
	static void save(Context context, String fileName, AudioCacheMap map) throws IOException
		{
		try (OutputStream out = new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))
			{
			map.write(out);
			}
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		// Called for every start request, before IntentService queues the intent for
		// onHandleIntent on its worker thread.
		startForeground(R.id.audio_cache_file_notification, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		String result = "SAVED";
		try
			{
			// Turned into an IOException so this case takes the same ERROR path.
			if (map == null)
				throw new IOException("No cache registered as " + fileName);
			save(this, fileName, map);
			}
		catch (IOException e)
			{
			e.printStackTrace();
			result = "ERROR";
			}
		Intent broadcast = new Intent("com.example.sholawat_merdu_offline.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		}
	}
