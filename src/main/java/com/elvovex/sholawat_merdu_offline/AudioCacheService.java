/*
 * Keeps the current audio cache map, a store of download state keyed by source URI, and starts
 * loader, saver, updater and downloader services by intent. It reacts to their local broadcasts
 * through four inner receivers, which onCreate registers and onDestroy unregisters. Each download
 * request raises activeDownloadCount and puts the service in the foreground. Each final broadcast
 * for a pending URI, or one for the current cache file, lowers the count; at zero the cache is
 * saved if it changed and the foreground notification is removed. Named cache maps live in a
 * static map shared across instances, so the saver and loader can find them by file name. Loads
 * and saves run one at a time per name, tracked by loadingFileName and savingFileName.
 */
package com.elvovex.sholawat_merdu_offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
	implements AudioCacheControl
	{
	/**
	 * Handles loader results of two kinds. Merge-and-delete loads, started by loadCacheFile, fold
	 * an older cache file into the current map. Normal loads, started by startLoader, fill the map
	 * for the current file. A result that matches neither is dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if ("com.example.sholawat_merdu_offline.AudioCacheLoader.broadcast.LOADED".equals(action))
				{
				String fileName = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.FILENAME");
				if (fileName != null && fileName.length() > 0)
					{
					// deleteAfterMerge makes the map registered under fileName current, with the
					// previous entries merged into it. It re-registers that map under
					// currentFileName, deletes the old file and marks it not found. It returns
					// false, and nothing is broadcast, when fileName is empty, is the current file
					// or has no registered map.
					if (intent.getBooleanExtra("com.example.sholawat_merdu_offline.extra.MERGE_AND_DELETE", false))
						{
						if (deleteAfterMerge(fileName))
							{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							}
						}
					else if (fileName.equals(currentFileName))
						{
						activateCacheFile(fileName, true);
						if (fileName.equals(pendingFileName))
							pendingFileName = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						// Clearing the in-flight name lets startLoader start a load for this name
						// again later.
						loadingFileName = "";
						}
					}
				}
			else if ("com.example.sholawat_merdu_offline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
				{
				String fileName = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.FILENAME");
				// A cancel is reported only when it matches the load in flight; stale cancels from
				// earlier loads change nothing.
				if (fileName != null && fileName.equals(loadingFileName))
					{
					broadcastCancelled(fileName);
					loadingFileName = "";
					}
				}
			else if ("com.example.sholawat_merdu_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
				{
				String fileName = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.FILENAME");
				// For merge-and-delete loads a missing file is only recorded, so loadCacheFile
				// skips it next time; no broadcast is sent.
				if (intent.getBooleanExtra("com.example.sholawat_merdu_offline.extra.MERGE_AND_DELETE", false))
					{
					markNotFound(AudioCacheService.this, fileName);
					}
				else if (fileName != null && fileName.equals(loadingFileName))
					{
					broadcastError();
					loadingFileName = "";
					}
				}
			else if ("com.example.sholawat_merdu_offline.AudioCacheLoader.broadcast.ERROR".equals(action))
				{
				String fileName = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.FILENAME");
				// Errors from merge-and-delete loads are dropped; only errors for the load in
				// flight are broadcast.
				if (!intent.getBooleanExtra("com.example.sholawat_merdu_offline.extra.MERGE_AND_DELETE", false))
					{
					if (fileName != null && fileName.equals(loadingFileName))
						{
						broadcastError();
						loadingFileName = "";
						}
					}
				}
			}
		}

	/**
	 * Handles saver results. Every outcome that matches savingFileName clears it, and if
	 * pendingFileName holds a name, that load starts now, after the save has finished.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if ("com.example.sholawat_merdu_offline.AudioCacheSaver.broadcast.SAVED".equals(action))
				{
				String fileName = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
					{
					// Stamping the save time makes isChangedSinceSave false until the next status
					// change, so saveIfChanged does not save the same content twice.
					lastSaveTime = System.currentTimeMillis();

					Intent saved = new Intent();
					saved.setAction("com.example.sholawat_merdu_offline.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.example.sholawat_merdu_offline.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(saved);

					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0)
						{
						startLoader(pendingFileName);
						pendingFileName = "";
						}					
					}
				}
			else if ("com.example.sholawat_merdu_offline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
				{
				String fileName = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
					{
					broadcastCancelled(fileName);
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0)
						{
						startLoader(pendingFileName);
						pendingFileName = "";
						}
					}
				}
			else if ("com.example.sholawat_merdu_offline.AudioCacheSaver.broadcast.ERROR".equals(action))
				{
				String fileName = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
					{
					broadcastError();
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0)
						{
						startLoader(pendingFileName);
						pendingFileName = "";
						}
					}
				}
			}
		}

	/**
	 * Handles results from the updater service, which FileDownloaderReceiver starts to record a
	 * download in a cache file other than the current one. SAVED runs the autoplay intent if one
	 * was sent and announces the download. Every outcome for a pending key also releases its share
	 * of the foreground count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if ("com.example.sholawat_merdu_offline.AudioCacheUpdater.broadcast.SAVED".equals(action))
				{
				String key = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.KEY");
				if (key != null && key.length() > 0)
					{
					String path = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.PATH");
					
					// A cancelled PendingIntent is ignored; the download is still announced below.
					if (intent.getBooleanExtra("com.example.sholawat_merdu_offline.extra.AUTOPLAY", false))
						{
						PendingIntent autoplay = intent.getParcelableExtra("com.example.sholawat_merdu_offline.extra.AUTOPLAY_INTENT");
						if (autoplay != null)
							{
							try { autoplay.send(); }
							catch (PendingIntent.CanceledException e) { }
							}
						}
					
					// Only keys in pendingDownloads count toward activeDownloadCount; other keys
					// are just announced.
					if (isPendingDownload(key))
						{
						if (pendingDownloads != null)
							{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
							}
						
						broadcastDownloaded(key, path);

						// The count is clamped at zero so an extra final broadcast cannot drive it
						// negative. Reaching zero saves unsaved changes, and stopForeground(true)
						// also removes the notification.
						activeDownloadCount--;
						if (activeDownloadCount <= 0)
							{
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
							}
						}
					else
						{
						broadcastDownloaded(key, path);
						}
					}
				}
			else if ("com.example.sholawat_merdu_offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
				{
				String key = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.KEY");
				if (key != null && key.length() > 0)
					{
					if (isPendingDownload(key))
						{
						if (pendingDownloads != null)
							{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
							}
						
						activeDownloadCount--;
						if (activeDownloadCount <= 0)
							{
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
							}
						}
					}
				}
			else if ("com.example.sholawat_merdu_offline.AudioCacheUpdater.broadcast.ERROR".equals(action))
				{
				String key = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.KEY");
				if (key != null && key.length() > 0)
					{
					if (isPendingDownload(key))
						{
						if (pendingDownloads != null)
							{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
							}

						activeDownloadCount--;
						if (activeDownloadCount <= 0)
							{
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
							}
						}
					}
				}
			}
		}

	/**
	 * Handles broadcasts from the file downloader. A broadcast is acted on when its
	 * AUDIO_CACHE_FILENAME names the current cache file, or the current map already marks the URI
	 * as downloaded. A DOWNLOADED broadcast for another cache file is also passed to the updater
	 * service.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			String cacheFile = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.AUDIO_CACHE_FILENAME");
			// For example, a download started while the current file was "a" and finishing after a
			// switch to "b" carries "a", so it is not treated as current.
			boolean isCurrentCache = (cacheFile != null && cacheFile.equals(currentFileName));
			if ("com.example.sholawat_merdu_offline.FileDownloader.broadcast.DOWNLOADING".equals(action))
				{
				String fromUri = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
					{
					if (isCurrentCache || cache.isDownloaded(fromUri))
						{
						String path = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.TO_PATH");
						cache.setState(fromUri, CacheItem.DownloadState.DOWNLOADING);
						// Marking the URI pending means its later DOWNLOADED, CANCELLED or ERROR
						// broadcast is counted against activeDownloadCount.
						addPendingDownload(fromUri);
						
						Intent dl = new Intent();
						dl.setAction("com.example.sholawat_merdu_offline.AudioCache.broadcast.DOWNLOADING");
						dl.addCategory(Intent.CATEGORY_DEFAULT);
						dl.putExtra("com.example.sholawat_merdu_offline.extra.FROM_URI", fromUri);
						dl.putExtra("com.example.sholawat_merdu_offline.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(dl);
						}
					}
				}
			if ("com.example.sholawat_merdu_offline.FileDownloader.broadcast.DOWNLOADED".equals(action))
				{
				String fromUri = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
					{
					// Records whether this download holds a share of the foreground count; it
					// stays false when the broadcast is not acted on here.
					boolean decAndCheckIdle = false;
					if (isCurrentCache || cache.isDownloaded(fromUri))
						{
						String path = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.TO_PATH");
						cache.setDownloaded(fromUri, true);
						cache.setState(fromUri, CacheItem.DownloadState.DOWNLOADED);

						if (intent.getBooleanExtra("com.example.sholawat_merdu_offline.extra.AUTOPLAY", false))
							{
							PendingIntent autoplay = intent.getParcelableExtra("com.example.sholawat_merdu_offline.extra.AUTOPLAY_INTENT");
							if (autoplay != null)
								{
								try { autoplay.send(); }
								catch (PendingIntent.CanceledException e) { }
								}
							}
						
						// This is read before the URI is removed from pendingDownloads below;
						// after the removal, isPendingDownload would always return false.
						decAndCheckIdle = isCurrentCache || isPendingDownload(fromUri);
						if (pendingDownloads != null)
							{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
							}
						
						broadcastDownloaded(fromUri, path);

						if (decAndCheckIdle)
							{
							activeDownloadCount--;
							if (activeDownloadCount <= 0)
								{
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
								}
							}
						}
					
					// A download for another cache file is handed to the updater service with the
					// original extras plus the cache file name, key and path, so that file records
					// it. The result comes back to AudioCacheUpdaterReceiver.
					if (!isCurrentCache)
						{
						String path = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.TO_PATH");
						// The updater needs all three values; if any is missing or empty, nothing
						// is forwarded.
						if (cacheFile != null && !cacheFile.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty())
							{
							Intent updater = new Intent("com.example.sholawat_merdu_offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								updater.putExtras(intent.getExtras());
							updater.putExtra("com.example.sholawat_merdu_offline.extra.AUDIO_CACHE_FILENAME", cacheFile);
							updater.putExtra("com.example.sholawat_merdu_offline.extra.KEY", fromUri);
							updater.putExtra("com.example.sholawat_merdu_offline.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updater);
							}
						}
					}
				}
			else if ("com.example.sholawat_merdu_offline.FileDownloader.broadcast.PROGRESS".equals(action))
				{
				String fromUri = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
					{
					if (isCurrentCache || cache.isDownloaded(fromUri))
						{
						long progress = intent.getLongExtra("com.example.sholawat_merdu_offline.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.example.sholawat_merdu_offline.extra.TOTAL_BYTES", 0);
						
						String path = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.TO_PATH");
						// The shown name is the last path segment, split at '/' or, if there is
						// none, at '\\'. For example "/data/files/track.mp3" gives "track.mp3",
						// and "track.mp3" stays as it is.
						String fileName = "";
						if (path != null)
							{
							int start = path.lastIndexOf('/');
							if (start < 0)
								start = path.lastIndexOf('\\');
							if (start < 0)
								fileName = path;
							else
								fileName = path.substring(start + 1);
							}
						
						// The builder is shared, so each update replaces the text and progress of
						// the one notification under the id that startForeground also uses.
						Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)total, (int)progress, false)
							.build();

						notificationManager.notify(R.id.audio_download_notification, notification);
						}
					}
				}
			else if ("com.example.sholawat_merdu_offline.FileDownloader.broadcast.CANCELLED".equals(action))
				{
				String fromUri = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
					{
					if (isCurrentCache || cache.isDownloaded(fromUri))
						{
						// The state is set even for URIs that are not pending; only the foreground
						// count depends on the pending check.
						cache.setState(fromUri, CacheItem.DownloadState.CANCELLED);
						if (isCurrentCache || isPendingDownload(fromUri))
							{
							if (pendingDownloads != null)
								{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
								}
							
							activeDownloadCount--;
							if (activeDownloadCount <= 0)
								{
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
								}
							}
						}
					}
				}
			else if ("com.example.sholawat_merdu_offline.FileDownloader.broadcast.ERROR".equals(action))
				{
				String fromUri = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
					{
					if (isCurrentCache || cache.isDownloaded(fromUri))
						{
						cache.setState(fromUri, CacheItem.DownloadState.ERROR);

						// With a message, the error broadcast carries the message in the FILE
						// extra; without one, broadcastError sends an empty FILE.
						String error = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0)
							{
							Intent errorBroadcast = new Intent();
							errorBroadcast.setAction("com.example.sholawat_merdu_offline.AudioCache.broadcast.ERROR");
							errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							errorBroadcast.putExtra("com.example.sholawat_merdu_offline.extra.FILE", error);
							broadcastManager.sendBroadcast(errorBroadcast);
							}
						else
							{
							broadcastError();
							}
						
						if (isCurrentCache || isPendingDownload(fromUri))
							{
							if (pendingDownloads != null)
								{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
								}

							activeDownloadCount--;
							if (activeDownloadCount <= 0)
								{
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
								}
							}
						}
					}
				}
			}
		}

	/**
	 * Passed as the first constructor argument of every AudioCacheMap this service creates.
	 */
	static final int DEFAULT_CACHE_SIZE = 1024;
	/**
	 * Notification channel id, created in onCreate on API 26+ and used by the shared builder.
	 */
	static final String CHANNEL_ID = "audio_cache";

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Wall-clock milliseconds of the last finished save and the last status change; a change newer
	 * than the save means there are unsaved edits.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Each name is "" when idle. loadingFileName and savingFileName name the load and save in
	 * flight, currentFileName names the file that cache belongs to, and pendingFileName names a
	 * load to start once a save ends.
	 */
	private String loadingFileName, currentFileName = "", savingFileName, pendingFileName = "";
	/**
	 * Created on first use and set back to null when it empties, so every reader checks for null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of download requests holding the foreground notification. showForegroundNotification
	 * raises it, and the final broadcasts of pending downloads lower it.
	 */
	private int activeDownloadCount;

	LocalBroadcastManager broadcastManager;

	/**
	 * Static so that it is shared by every instance and by the static lookups; registerCache
	 * creates it on first use.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	private AudioCacheControl.StatusListener statusListener;

	/**
	 * Given to every active map, which reports file deletions through it as DELETED or ERROR
	 * broadcasts. The error broadcast carries a localized message naming the path.
	 */
	private AudioCacheMap.DeleteResultListener deleteCallback = (fromUri, toPath, success) ->
		{
		if (success)
			broadcastDeleted(fromUri, toPath);
		else
			broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
		};

	/**
	 * Attached to the active map. Each status change stamps lastChangeTime so the next
	 * saveIfChanged writes the cache, then broadcasts the state name and URI and forwards them to
	 * statusListener if one is set.
	 */
	private AudioCacheControl.StatusListener statusCallback = (fromUri, state) ->
		{
		lastChangeTime = System.currentTimeMillis();

		Intent intent = new Intent();
		intent.setAction("com.example.sholawat_merdu_offline.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.sholawat_merdu_offline.extra.STATUS", state.name());
		intent.putExtra("com.example.sholawat_merdu_offline.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
		
		if (statusListener != null)
			statusListener.onStatusChanged(fromUri, state);
		};
	
	/**
	 * Field initializers run top to bottom, so deleteCallback must be declared above this line or
	 * null would be passed in.
	 */
	private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);

	static int getDefaultCacheSize() { return DEFAULT_CACHE_SIZE; }
	@Override
	public IBinder onBind(Intent intent)
		{
		return new ServiceBinder<>(this);
		}
	
	/**
	 * Every call raises the count and posts again under the same id, so there is one notification
	 * however many downloads are running.
	 */
	private void showForegroundNotification(Notification notification)
		{
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
		}

	/**
	 * An empty or null name is ignored, and a null map removes the entry for that name.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache)
		{
		if (fileName == null || fileName.length() <= 0)
			return;

		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();

		if (cacheMaps == null)
			return;

		if (cache != null)
			cacheMaps.put(fileName, cache);
		else
			cacheMaps.remove(fileName);
		}

	/**
	 * Returns null for an empty name or before any map has been registered.
	 */
	public static AudioCacheMap getCache(String fileName)
		{
		if (fileName == null || fileName.length() <= 0)
			return null;

		if (cacheMaps == null)
			return null;

		return cacheMaps.get(fileName);
		}

	/**
	 * Stores the flag "notfound_" plus the file name in the private preferences that loadCacheFile
	 * reads. apply() writes asynchronously.
	 */
	private static void markNotFound(Context context, String fileName)
		{
		if (fileName == null || fileName.length() <= 0)
			return;

		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				editor.putBoolean("notfound_" + fileName, true);
				editor.apply();
				}
			}
		}

	private boolean deleteAfterMerge(String fileName)
		{
		if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName))
			return false;

		AudioCacheMap map = getCache(fileName);
		if (map == null)
			return false;

		map.deleteListener = deleteCallback;
		map.statusListener = statusCallback;

		// Entries of the current map are merged into the loaded one, which then replaces it as the
		// active map.
		if (map != cache && cache != null)
			map.merge(cache);

		cache = map;

		// The merged map is registered under the current name, so the next save writes the merged
		// content to the current file.
		registerCache(currentFileName, cache);

		// getFileStreamPath resolves the name in the app's private files directory. The delete
		// runs asynchronously and its result is not checked.
		File file = getFileStreamPath(fileName);
		String path = file.getAbsolutePath();
		if (file.exists())
			{
			// результат удаления файла не отслеживается
			FileDeleteTask deleteTask = new FileDeleteTask((success) -> { });

			deleteTask.execute(path);
			}

		// Marking the file not found and dropping its registration keeps loadCacheFile from
		// merging it a second time.
		markNotFound(this, fileName);

		if (cacheMaps != null)
			cacheMaps.remove(fileName);

		return true;
		}

	@Override
	public void onCreate()
		{
		super.onCreate();

		// Must come first, because the receivers below are registered with this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only on API 26+. This one is low importance, hidden on the
		// lock screen, with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
			}

		// Replaces a missing map or the shared EMPTY map before the listener is attached, so the
		// status callback is never set on the shared instance.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
		cache.statusListener = statusCallback;
		
		// Each receiver is registered only when absent. Registering the saver and loader receivers
		// also resets their in-flight names to "".
		if (downloaderReceiver == null)
			{
			IntentFilter intentFilter = new IntentFilter("com.example.sholawat_merdu_offline.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.example.sholawat_merdu_offline.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.example.sholawat_merdu_offline.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.example.sholawat_merdu_offline.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.sholawat_merdu_offline.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}

		if (saverReceiver == null)
			{
			IntentFilter intentFilter = new IntentFilter("com.example.sholawat_merdu_offline.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.example.sholawat_merdu_offline.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.example.sholawat_merdu_offline.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
				{
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFileName = "";
				}
			}
		
		if (loaderReceiver == null)
			{
			IntentFilter intentFilter = new IntentFilter("com.example.sholawat_merdu_offline.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.example.sholawat_merdu_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.example.sholawat_merdu_offline.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.sholawat_merdu_offline.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
				{
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
				}
			}

		if (updaterReceiver == null)
			{
			IntentFilter intentFilter = new IntentFilter("com.example.sholawat_merdu_offline.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.example.sholawat_merdu_offline.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.example.sholawat_merdu_offline.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}

	@Override
	public void onDestroy()
		{
		// Receivers are removed first, so no late broadcast changes state while the service is
		// torn down.
		if (downloaderReceiver != null)
			{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
			}

		if (saverReceiver != null)
			{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
			}

		if (loaderReceiver != null)
			{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
			}

		if (updaterReceiver != null)
			{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
			}

		// Runs while cache is still set, because startSaver needs the map and registers it for the
		// saver.
		saveIfChanged();

		// The map may stay in the static cacheMaps. The callbacks refer to this service, so they
		// are cleared to stop the map from reaching the destroyed instance.
		if (cache != null)
			{
			cache.statusListener = null;
			cache.deleteListener = null;
			}
		cache = null;

		super.onDestroy();
		}

	@Override
	public void onLowMemory()
		{
		super.onLowMemory();
		}

	@Override
	public void onTaskRemoved(Intent rootIntent)
		{
		super.onTaskRemoved(rootIntent);
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		// Expects a non-null intent with an action. START_NOT_STICKY below means the system does
		// not restart the service with a null intent after killing it.
		final String action = intent.getAction();

		if (action.equals("com.example.sholawat_merdu_offline.AudioCache.action.START"))
			{
			// do nothing
			}
		else if (action.equals("com.example.sholawat_merdu_offline.AudioCache.action.SAVE_CACHE"))
			{
			String fileName = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.FILENAME");
			// An empty FILENAME falls back to the current cache file; if that is empty too,
			// startSaver ignores the request.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;
			
			// With ONLY_IF_CHANGED set, the save is skipped when nothing has changed since the
			// last save.
			if (!intent.getBooleanExtra("com.example.sholawat_merdu_offline.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave())
				saveCache(fileName);
			}
		else if (action.equals("com.example.sholawat_merdu_offline.AudioCache.action.LOAD_CACHE"))
			{
			String fileName = intent.getStringExtra("com.example.sholawat_merdu_offline.extra.FILENAME");
			// Same fallback as for saving; startLoader ignores an empty name and a name already
			// loading.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;
			
			startLoader(fileName);
			}
		else if (action.equals("com.example.sholawat_merdu_offline.AudioCache.action.SET_ITEM"))
			{
			/* nothing */
			}
		else if (action.equals("com.example.sholawat_merdu_offline.AudioCache.action.DOWNLOAD"))
			{
			requestDownload(
				intent.getStringExtra("com.example.sholawat_merdu_offline.extra.FROM_URI"),
				intent.getBooleanExtra("com.example.sholawat_merdu_offline.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.example.sholawat_merdu_offline.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.example.sholawat_merdu_offline.extra.AUTOPLAY_INTENT")
			);
			}
		else if (action.equals("com.example.sholawat_merdu_offline.AudioCache.action.DELETE"))
			{
			deleteItem(intent.getStringExtra("com.example.sholawat_merdu_offline.extra.FROM_URI"));
			}

		return Service.START_NOT_STICKY;
		}

	@Override
	public boolean onUnbind(Intent intent)
		{
		return true;
		}
	
	private boolean isChangedSinceSave()
		{
		// For example, a change at 2000 ms and a save at 1500 ms give true; a save at 2500 ms
		// gives false.
		return lastChangeTime > lastSaveTime;
		}
	
	private void saveIfChanged()
		{
		// Always saves under currentFileName, so nothing is saved before a cache file has been
		// chosen.
		if (isChangedSinceSave())
			startSaver(currentFileName, cache);
		}

	private NotificationCompat.Builder getNotificationBuilder()
		{
		// Built once on first use and shared by the foreground notification and the progress
		// updates. Later calls change only the text and progress.
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);

		return notificationBuilder;
		}
	
	private void startSaver(String fileName, AudioCacheMap cacheMap)
		{
		// Skips an empty name, a null map, or a save of the same name already in flight.
		if (fileName == null || fileName.length() <= 0 || cacheMap == null || fileName.equals(savingFileName))
			return;
		
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map is registered under the target name before the saver starts, so getCache can
		// return it for the name sent in FILENAME.
		registerCache(fileName, cacheMap);
		intent.putExtra("com.example.sholawat_merdu_offline.extra.FILENAME", fileName);
		savingFileName = fileName;
		ContextCompat.startForegroundService(this, intent);
		}
	
	private void saveCache(String fileName)
		{
		startSaver(fileName, cache);
		}
	
	/**
	 * With no registered map, a load is started to fill it, and an empty map becomes current at
	 * once, or with merge set the current one, whose entries the load then folds in. With a
	 * registered map and merge set, the previous entries are folded into it.
	 */
	private void activateCacheFile(String fileName, boolean merge)
		{
		AudioCacheMap map = getCache(fileName);
		if (map == null)
			{
			// With merge set and a current map present, the same map object is kept and registered
			// under the new name.
			if (!merge || cache == null)
				cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
			cache.statusListener = statusCallback;
			registerCache(fileName, cache);
			startLoader(fileName);
			}
		else
			{
			map.deleteListener = deleteCallback;
			map.statusListener = statusCallback;
			
			if (merge)
				{
				if (cache != null && map != cache)
					{
					map.merge(cache);
					}
				}

			cache = map;
			}

		// Set in both branches, after the map is in place.
		currentFileName = fileName;
		}

	private void addPendingDownload(String fromUri)
		{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
		}
	
	final void startLoader(String fileName)
		{
		// A second request for the name already loading is dropped. Loads start with startService,
		// not as foreground services.
		if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName))
			return;
		
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.example.sholawat_merdu_offline.extra.FILENAME", fileName);
		loadingFileName = fileName;
		startService(intent);

		// A deferred load for this name is now running, so it is no longer pending.
		if (fileName.equals(pendingFileName))
			pendingFileName = "";
		}

	// Управление данными
	
	@Override
	public final void setItemProgress(String fromUri, int progress)
		{
		// All four setters do nothing when there is no map, as after onDestroy.
		if (cache != null)
			cache.setProgress(fromUri, progress);
		}

	@Override
	public final void setItemProgressState(String fromUri, int progress, CacheItem.DownloadState state)
		{
		if (cache != null)
			cache.setProgressAndState(fromUri, progress, state);
		}

	@Override
	public final void setItemState(String fromUri, CacheItem.DownloadState state)
		{
		if (cache != null)
			cache.setState(fromUri, state);
		}
	
	@Override
	public final void setItemFlag(String fromUri, boolean flag)
		{
		if (cache != null)
			cache.setDownloaded(fromUri, flag);
		}
	
	@Override
	public final boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
		{
		// A URI already downloading returns true without a second request or another rise in the
		// foreground count.
		if (isPendingDownload(fromUri))
			return true;

		if (cache == null || fromUri == null || fromUri.length() <= 0)
			return false;

		// Unless overwrite is set, an entry whose file still exists is marked READY and announced
		// as already in the cache. An entry whose file is gone is downloaded again.
		if (!overwrite && cache.contains(fromUri))
			{
			String path = cache.getPath(fromUri);
			File file = new File(path);
			if (file.exists())
				{
				cache.setState(fromUri, CacheItem.DownloadState.READY);
				broadcastAlreadyInCache(fromUri, path);
				return true;
				}
			}
		
		// Without a connection it returns false before any state or notification changes.
		if (!ConnectionChecker.isAvailable())
			return false;
		
		// The count rises here, and the pending entry added at the end balances it when the final
		// broadcast arrives.
		showForegroundNotification(getNotificationBuilder().setContentText("").build());
		
		cache.setState(fromUri, CacheItem.DownloadState.QUEUED);

		// The directory is created if missing. A fresh path is generated and stored in the map,
		// and the intent reads it back from the map.
		File dir = new File(cache.getDirectory());
		dir.mkdirs();
		String tempPath = cache.generatePath(fromUri);
		cache.setPath(fromUri, tempPath);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.example.sholawat_merdu_offline.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.sholawat_merdu_offline.extra.TO_PATH", cache.getPath(fromUri));
		intent.putExtra("com.example.sholawat_merdu_offline.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.example.sholawat_merdu_offline.extra.AUTOPLAY", autoplay);
		// Tags the request with the current cache file so FileDownloaderReceiver can tell whether
		// the result belongs to the current map.
		intent.putExtra("com.example.sholawat_merdu_offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.example.sholawat_merdu_offline.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
			intent.putExtra("com.example.sholawat_merdu_offline.extra.AUTOPLAY_INTENT", autoplayIntent);
		// The overwrite argument only controls the cache check above; the downloader is always
		// sent false.
		intent.putExtra("com.example.sholawat_merdu_offline.extra.OVERWRITE", false);
		java.util.ArrayList<String> unacceptableMimeTypes = new java.util.ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.example.sholawat_merdu_offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(intent);
		addPendingDownload(fromUri);
		return true;
		}
	
	@Override
	public final boolean download(String fromUri)
		{
		return requestDownload(fromUri, false, false, null);
		}
	
	@Override
	public final void loadCacheFile(String fileName)
		{
		// Files marked not found by earlier merges are skipped, as is the current file. Others are
		// loaded with MERGE_AND_DELETE, and AudioCacheLoaderReceiver handles the result.
		if (fileName.length() <= 0)
			return;
		
		boolean notFound = false;
		if (fileName.length() > 0)
			{
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
				notFound = prefs.getBoolean("notfound_" + fileName, false);
			}

		if (!notFound && !fileName.equals(currentFileName))
			{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.example.sholawat_merdu_offline.extra.FILENAME", fileName);
			intent.putExtra("com.example.sholawat_merdu_offline.extra.MERGE_AND_DELETE", true);
			startService(intent);
			}
		}
	
	@Override
	public final void switchCacheFile(String fileName)
		{
		if (fileName.length() <= 0)
			return;
		
		// If a named file is current, its map is registered and saved under that name before the
		// switch, and the new file starts unmerged. If the map has no name yet, it is merged into
		// the new file. If there is no map, the new file starts fresh.
		if (cache != null)
			{
			if (fileName.equals(currentFileName))
				return;
			
			if (currentFileName != null && currentFileName.length() > 0)
				{
				registerCache(currentFileName, cache);
				saveCache(currentFileName);
				activateCacheFile(fileName, false);
				}
			else
				activateCacheFile(fileName, true);
			}
		else
			activateCacheFile(fileName, false);
		}
	
	@Override
	public final void cancelDownload(String fromUri)
		{
		// Only QUEUED or DOWNLOADING items can be cancelled. The request goes to the downloader,
		// and the state changes only when its CANCELLED broadcast arrives.
		if (cache == null || fromUri == null || fromUri.length() <= 0)
			return;
		
		CacheItem.DownloadState state = cache.getState(fromUri);
		if (state != CacheItem.DownloadState.QUEUED && state != CacheItem.DownloadState.DOWNLOADING)
			return;
		
		Intent cancel = new Intent("com.example.sholawat_merdu_offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		cancel.putExtra("com.example.sholawat_merdu_offline.extra.FROM_URI", fromUri);
		cancel.putExtra("com.example.sholawat_merdu_offline.extra.TIMESTAMP", System.currentTimeMillis());
		cancel.putExtra("com.example.sholawat_merdu_offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
		startService(cancel);
		}

	@Override
	public final boolean deleteItem(String fromUri)
		{
		// Returns true for any cached URI, even when there was no file or the delete later fails.
		// The result of an asynchronous delete is reported by broadcast.
		if (cache != null && fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
			{
			String itemPath = cache.getPath(fromUri);
			if (itemPath != null && itemPath.length() > 0)
				{
				File file = new File(itemPath);
				if (file.exists())
					{
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
						{
						@Override
						public void onComplete(boolean deleted)
							{
							// After a successful delete the entry stays in the map, marked not
							// downloaded and READY, so it can be downloaded again.
							if (deleted)
								{
								cache.setDownloaded(fromUri, false);
								cache.setState(fromUri, CacheItem.DownloadState.READY);
								broadcastDeleted(fromUri, itemPath);
								}
							else
								{
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, itemPath));
								}
							}
						});

					deleteTask.execute(itemPath);
					}
				else
					{
					// A file that is already gone is reset at once, with no broadcast.
					cache.setDownloaded(fromUri, false);
					cache.setState(fromUri, CacheItem.DownloadState.READY);
					}
				}
			return true;
			}
		
		return false;
		}
	
	@Override
	public final CacheItem getCacheItem(String fromUri)
		{
		// Without a map, CacheItem.empty() is returned instead of null.
		if (cache != null)
			return cache.getItem(fromUri);
		else
			return CacheItem.empty();
		}
	
	@Override
	public final boolean isDownloaded(String fromUri)
		{
		return (cache != null && cache.isDownloaded(fromUri));
		}

	@Override
	public final boolean containsItem(String fromUri)
		{
		return (cache != null && cache.contains(fromUri));
		}

	@Override
	public final String getItemPath(String fromUri)
		{
		// These getters return "" instead of null when there is no map.
		return (cache != null ? cache.getPath(fromUri) : "");
		}

	@Override
	public final String getItemTempPath(String fromUri)
		{
		return (cache != null ? cache.getTempPath(fromUri) : "");
		}

	@Override
	public final String getCacheDirectory()
		{
		if (cache != null)
			return cache.getDirectory();
		else
			return "";
		}
	
	final boolean isPendingDownload(String fromUri)
		{
		// Null-safe both for a missing set and for a null URI.
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
		}

	// Формирование широковещательных сообщений

	private void broadcastAlreadyInCache(String fromUri, String toPath)
		{
		// Every broadcast here is local and carries CATEGORY_DEFAULT, matching the category that
		// receivers of these actions filter on.
		Intent intent = new Intent();
		intent.setAction("com.example.sholawat_merdu_offline.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.sholawat_merdu_offline.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.sholawat_merdu_offline.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
		}

	final void broadcastDownloaded(String fromUri, String toPath)
		{
		Intent intent = new Intent();
		intent.setAction("com.example.sholawat_merdu_offline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.sholawat_merdu_offline.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.sholawat_merdu_offline.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
		}

	final void broadcastDeleted(String fromUri, String itemPath)
		{
		Intent intent = new Intent();
		intent.setAction("com.example.sholawat_merdu_offline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.sholawat_merdu_offline.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.sholawat_merdu_offline.extra.TO_PATH", itemPath);
		broadcastManager.sendBroadcast(intent);
		}

	final void broadcastCancelled(String fileName)
		{
		Intent intent = new Intent();
		intent.setAction("com.example.sholawat_merdu_offline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.sholawat_merdu_offline.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
		}

	final void broadcastLoaded(String fileName)
		{
		Intent intent = new Intent();
		intent.setAction("com.example.sholawat_merdu_offline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.sholawat_merdu_offline.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
		}

	final void broadcastError()
		{
		Intent intent = new Intent();
		intent.setAction("com.example.sholawat_merdu_offline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE marks a generic error; broadcastErrorMessage sends the same action with
		// the URI and a message.
		intent.putExtra("com.example.sholawat_merdu_offline.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
		}

	final void broadcastErrorMessage(String fromUri, String message)
		{
		Intent intent = new Intent();
		intent.setAction("com.example.sholawat_merdu_offline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.sholawat_merdu_offline.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.sholawat_merdu_offline.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
		}
	}
