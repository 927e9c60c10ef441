/*
 * Keeps items in a LinkedHashMap in insertion order, so each put that pushes the size past
 * capacity evicts the entry added first and deletes its file asynchronously. Getters never return
 * null, and setters create entries on demand through obtain, which can itself cause an eviction.
 * All access is synchronized on the map, and write and read must agree on the record layout.
 */
package com.elvovex.sholawat_merdu_offline;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries keyed by URI, oldest first. Past its capacity the eldest entry is dropped and
 * its file deleted. AudioCacheSaver and AudioCacheLoader write and read it with write and read.
 */
public class AudioCacheMap
	{
	public interface DeleteResultListener
		{
		void onDeleteResult(String fromUri, String toPath, boolean success);
		}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	static final String TEMP_SUFFIX = ".tmp";

	volatile DeleteResultListener deleteListener;
	volatile AudioCacheControl.StatusListener statusListener;

	private final int capacity;
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>()
		{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
			// LinkedHashMap calls this after each put; e.g. with capacity 2, adding a third URI
			// drops the one added first.
			if (size() <= capacity)
				return false;
			deleteFile(eldest.getValue());
			return true;
			}
		};

	public AudioCacheMap(int capacity, DeleteResultListener deleteListener)
		{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
		}

	private void deleteFile(CacheItem item)
		{
		// With no file there is no delete task and no listener call.
		if (item.path.length() <= 0 || !new File(item.path).exists())
			return;
		new FileDeleteTask((deleted) ->
			{
			// Read when the task reports back on the UI thread, so the listener current at that
			// moment gets the result.
			DeleteResultListener listener = deleteListener;
			if (listener != null)
				listener.onDeleteResult(item.uri, item.path, deleted);
			}).execute(item.path);
		}

	private CacheItem obtain(String uri)
		{
		CacheItem item = items.get(uri);
		if (item == null)
			{
			item = new CacheItem(uri);
			items.put(uri, item);
			}
		return item;
		}

	public synchronized boolean contains(String uri)
		{
		return uri != null && items.containsKey(uri);
		}

	public synchronized CacheItem getItem(String uri)
		{
		CacheItem item = items.get(uri);
		// A fresh empty item that is not stored, so changing it has no effect on the map.
		return (item != null ? item : CacheItem.empty());
		}

	public synchronized CacheItem.DownloadState getState(String uri)
		{
		return getItem(uri).state;
		}

	public synchronized void setState(String uri, CacheItem.DownloadState state)
		{
		CacheItem item = obtain(uri);
		// The listener is told only of real changes, and it runs while the map's lock is held.
		if (item.state == state)
			return;
		item.state = state;
		AudioCacheControl.StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(uri, state);
		}

	public synchronized boolean isDownloaded(String uri)
		{
		return getItem(uri).downloaded;
		}

	public synchronized void setDownloaded(String uri, boolean downloaded)
		{
		obtain(uri).downloaded = downloaded;
		}

	public synchronized void setProgress(String uri, int progress)
		{
		obtain(uri).progress = progress;
		}

	public synchronized void setProgressAndState(String uri, int progress, CacheItem.DownloadState state)
		{
		// Progress is set first, so a listener that reads the item on the state change sees the
		// new progress.
		setProgress(uri, progress);
		setState(uri, state);
		}

	public synchronized String getPath(String uri)
		{
		return getItem(uri).path;
		}

	public synchronized void setPath(String uri, String path)
		{
		obtain(uri).path = (path != null ? path : "");
		}

	/**
	 * A file in the cache folder named after the URI's last segment, behind the URI's hash so
	 * that equal names from other folders do not meet.
	 */
	public String generatePath(String uri)
		{
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
		}

	/**
	 * The file that a download is written to before it becomes the item's path.
	 */
	public synchronized String getTempPath(String uri)
		{
		String path = getPath(uri);
		return (path.length() > 0 ? path + TEMP_SUFFIX : "");
		}

	/**
	 * Android points java.io.tmpdir at the app's own cache folder, so no Context is needed here.
	 */
	public String getDirectory()
		{
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
		}

	/**
	 * Copies the entries of another map into this one; where both hold a URI, the other's entry
	 * wins.
	 */
	public void merge(AudioCacheMap other)
		{
		List<CacheItem> copied;
		// The two locks are taken one after the other and never nested, so two maps merging into
		// each other cannot deadlock; the item objects themselves end up shared by both maps.
		synchronized (other)
			{
			copied = new ArrayList<>(other.items.values());
			}
		synchronized (this)
			{
			for (CacheItem item : copied)
				{
				// Removing first moves an existing key to the newest position, since a plain put
				// keeps its old place; the put may evict this map's eldest entry.
				items.remove(item.uri);
				items.put(item.uri, item);
				}
			}
		}

	public synchronized void write(OutputStream stream) throws IOException
		{
		DataOutputStream out = new DataOutputStream(stream);
		// Record layout: the count, then for each item its uri, path, downloaded flag, state name
		// and progress.
		out.writeInt(items.size());
		for (CacheItem item : items.values())
			{
			out.writeUTF(item.uri);
			out.writeUTF(item.path);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
			}
		out.flush();
		}

	public synchronized void read(InputStream stream) throws IOException
		{
		DataInputStream in = new DataInputStream(stream);
		for (int count = in.readInt(); count > 0; count--)
			{
			CacheItem item = new CacheItem(in.readUTF());
			item.path = in.readUTF();
			item.downloaded = in.readBoolean();
			try
				{
				// An unknown state name becomes an IOException, so callers see a single failure
				// type.
				item.state = CacheItem.DownloadState.valueOf(in.readUTF());
				}
			catch (IllegalArgumentException e)
				{
				throw new IOException(e);
				}
			item.progress = in.readInt();
			// Entries are added to what the map already holds; nothing is cleared first.
			items.put(item.uri, item);
			}
		}
	}
