/*
 * Each start intent either requests a download or, with the CANCEL action, cancels one.
 * onStartCommand updates the cancelled set at once on the main thread and then queues a job on a
 * single-thread executor, so downloads run in arrival order while a cancel still reaches a running
 * transfer. A job streams into TO_PATH plus the temp suffix and renames the file on success. It
 * broadcasts DOWNLOADING and PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 */
package com.elvovex.sholawat_merdu_offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time off the UI thread, and reports
 * each step with FileDownloader.broadcast.* local broadcasts. FileDownloader.action.CANCEL stops
 * the transfer of FROM_URI.
 */
public class FileDownloader extends Service
	{
	private static final String PREFIX = "com.example.sholawat_merdu_offline.";
	private static final String EXTRA = PREFIX + "extra.";
	private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
	static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Concurrent because the main thread writes it and the worker reads it.
	 */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
		{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		}

	@Override
	public IBinder onBind(Intent intent)
		{
		return null;
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		// A null intent yields no URI; the queued job then only calls stopSelf.
		String fromUri = (intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null);
		boolean download = (fromUri != null && !ACTION_CANCEL.equals(intent.getAction()));
		// A new download request clears an earlier cancel, so the URI can be fetched again.
		if (fromUri != null && !download)
			cancelled.add(fromUri);
		else if (download)
			cancelled.remove(fromUri);

		executor.execute(() ->
			{
			if (download)
				download(intent, fromUri);
			// stopSelf(startId) stops the service only when startId is the latest, so queued jobs
			// keep it alive.
			stopSelf(startId);
			});
		return START_NOT_STICKY;
		}

	@Override
	public void onDestroy()
		{
		executor.shutdown();
		super.onDestroy();
		}

	private void download(Intent request, String fromUri)
		{
		File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		File temp = new File(target.getPath() + AudioCacheMap.TEMP_SUFFIX);
		// A cancel that arrived before this job began ends it without connecting.
		if (cancelled.contains(fromUri))
			{
			send(report("CANCELLED", request));
			return;
			}
		send(report("DOWNLOADING", request));

		HttpURLConnection connection = null;
		try
			{
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code >= 400)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, e.g. "audio/mpeg; charset=x" becomes "audio/mpeg",
			// so listed types must be in lower case.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				throw new IOException("Unacceptable content type " + type + ": " + fromUri);

			long total = connection.getContentLengthLong();
			long progress = 0;
			temp.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
				{
				byte[] buffer = new byte[65536];
				for (int read; (read = in.read(buffer)) >= 0; )
					{
					// Checked between reads; the chunk just read is dropped.
					if (cancelled.contains(fromUri))
						break;
					out.write(buffer, 0, read);
					progress += read;
					Intent progressReport = report("PROGRESS", request);
					progressReport.putExtra(EXTRA + "PROGRESS_BYTES", progress);
					// The length is -1 when unknown; max keeps the total at least equal to
					// progress, e.g. 65536 bytes read of an unknown length reports 65536 of 65536.
					progressReport.putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, progress));
					send(progressReport);
					}
				}
			// The streams are closed by now, so the partial temp file can be deleted.
			if (cancelled.contains(fromUri))
				{
				temp.delete();
				send(report("CANCELLED", request));
				return;
				}
			// The old file is removed first, since renameTo onto an existing file is not portable.
			target.delete();
			if (!temp.renameTo(target))
				throw new IOException("Unable to write " + target);

			Intent done = report("DOWNLOADED", request);
			done.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			PendingIntent autoplay = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
			if (autoplay != null)
				done.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
			send(done);
			}
		catch (IOException e)
			{
			// Every failure removes the temp file; a null message falls back to toString.
			temp.delete();
			Intent error = report("ERROR", request);
			error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
			send(error);
			}
		finally
			{
			if (connection != null)
				connection.disconnect();
			}
		}

	/**
	 * Every broadcast echoes FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME, so listeners can match it
	 * to its request.
	 */
	private Intent report(String broadcast, Intent request)
		{
		Intent intent = new Intent(BROADCAST + broadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		return intent;
		}

	private void send(Intent intent)
		{
		broadcastManager.sendBroadcast(intent);
		}
	}
