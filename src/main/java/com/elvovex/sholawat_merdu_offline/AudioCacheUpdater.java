/*
 * Works on IntentService's worker thread after moving to the foreground, as AudioCacheSaver does.
 * It takes the map registered for the file name; failing that, it loads the file, or starts an
 * empty map when no file exists. It then marks KEY as downloaded at PATH and saves the whole map
 * back.
 */
package com.elvovex.sholawat_merdu_offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that ended after its cache file was switched out: KEY becomes downloaded at
 * PATH in the cache file AUDIO_CACHE_FILENAME. Broadcasts AudioCacheUpdater.broadcast.SAVED (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR (KEY).
 */
public class AudioCacheUpdater extends IntentService
	{
	private static final String EXTRA = "com.example.sholawat_merdu_offline.extra.";

	public AudioCacheUpdater()
		{
		super("AudioCacheUpdater");
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
		// Other actions are dropped without any broadcast.
		if (!"com.example.sholawat_merdu_offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;

		String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		Intent broadcast = new Intent("com.example.sholawat_merdu_offline.AudioCacheUpdater.broadcast.SAVED");
		try
			{
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			// A map loaded here is not registered, so the change exists only in the saved file.
			if (map == null)
				{
				try
					{
					map = AudioCacheLoader.load(this, fileName);
					}
				catch (FileNotFoundException e)
					{
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					}
				}
			map.setPath(key, path);
			map.setDownloaded(key, true);
			// State is set last, so a status listener on a registered map finds the path and flag
			// already set.
			map.setState(key, CacheItem.DownloadState.DOWNLOADED);
			AudioCacheSaver.save(this, fileName, map);
			// PATH and the autoplay extras are added only on success; ERROR carries only KEY.
			broadcast.putExtra(EXTRA + "PATH", path);
			broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			PendingIntent autoplay = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
			if (autoplay != null)
				broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
			}
		catch (IOException e)
			{
			e.printStackTrace();
			// The same intent is reused, so its action is swapped rather than a new intent being
			// built.
			broadcast.setAction("com.example.sholawat_merdu_offline.AudioCacheUpdater.broadcast.ERROR");
			}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		}
	}
