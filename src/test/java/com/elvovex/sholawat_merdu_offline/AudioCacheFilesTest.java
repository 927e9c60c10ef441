/*
 * Robolectric tests for how AudioCacheService keeps its cache map in named files: saving on
 * request or after a download, switching to another file, merging a file in once, and dropping the
 * eldest entry past capacity. A TrackServer supplies the audio URIs. Device runs the started
 * services and records the SAVED, LOADED, ERROR, DOWNLOADED and DELETED broadcasts. The helpers
 * read files back through AudioCacheLoader and write them through AudioCacheSaver.
 */
package com.elvovex.sholawat_merdu_offline;

import static com.elvovex.sholawat_merdu_offline.Device.CACHE;
import static com.elvovex.sholawat_merdu_offline.Device.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    private TrackServer server;
    private Device device;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = new TrackServer();
        device = new Device(CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR",
                CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.DELETED");
        cache = device.cacheService();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Reads a saved cache file back so a test can check what was written.
     */
    private AudioCacheMap file(String name) throws IOException {
        return AudioCacheLoader.load(device.app, name);
    }

    private void saveFile(String name, String downloadedUri) throws IOException {
        // Writes a file whose single entry is downloaded at /cache/name, so after a load the path
        // shows which file an entry came from.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(downloadedUri, "/cache/" + name);
        map.setDownloaded(downloadedUri, true);
        AudioCacheSaver.save(device.app, name, map);
    }

    private void save(String name, boolean onlyIfChanged) {
        // Sends SAVE_CACHE to the service as an intent; pump delivers it before this returns.
        device.app.startService(new Intent(CACHE + "action.SAVE_CACHE").setClass(device.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged));
        device.pump();
    }

    private void awaitCount(String broadcast, long count) {
        // Waits for at least count broadcasts, then demands exactly count, so a surplus broadcast
        // fails the test as well.
        device.await(() -> device.count(CACHE + broadcast) >= count);
        assertEquals(count, device.count(CACHE + broadcast));
    }

    @Test
    public void saveWritesTheMapWhenItChanged() throws Exception {
        String uri = server.folder() + "a.mp3";
        cache.setItemState(uri, CacheItem.DownloadState.DOWNLOADED);
        cache.setItemFlag(uri, true);

        save("saved", false);
        awaitCount("broadcast.SAVED", 1);
        assertEquals("saved", device.last(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(file("saved").isDownloaded(uri));

        // With the file gone, its absence below proves that an unchanged map is not saved.
        assertTrue(device.app.getFileStreamPath("saved").delete());
        save("saved", true);
        assertFalse(device.app.getFileStreamPath("saved").exists());

        // A real change makes the ONLY_IF_CHANGED save write again.
        cache.setItemState(uri, CacheItem.DownloadState.READY);
        save("saved", true);
        awaitCount("broadcast.SAVED", 2);
        assertEquals(CacheItem.DownloadState.READY, file("saved").getState(uri));
    }

    @Test
    public void theLastDownloadSavesTheCurrentFile() throws Exception {
        cache.switchCacheFile("current");
        String uri = server.folder() + "a.mp3";
        assertTrue(cache.download(uri));

        // No SAVE_CACHE is sent: the service saves the current file itself once the download
        // finishes.
        awaitCount("broadcast.SAVED", 1);
        assertEquals("current", device.last(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(file("current").isDownloaded(uri));
        assertEquals(cache.getItemPath(uri), file("current").getPath(uri));
    }

    @Test
    public void switchLoadsAFileAndSavesTheOneLeft() throws Exception {
        String saved = server.folder() + "saved.mp3", held = server.folder() + "held.mp3", later = server.folder() + "later.mp3";
        saveFile("other", saved);
        cache.setItemFlag(held, true);

        // Loading merges: held, flagged only in memory, stays downloaded beside saved, and saved
        // takes its path from the file.
        cache.switchCacheFile("other");
        awaitCount("broadcast.LOADED", 1);
        assertEquals("other", device.last(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isDownloaded(saved) && cache.isDownloaded(held));
        assertEquals("/cache/other", cache.getItemPath(saved));

        // LOAD_CACHE with no name reads the current file again.
        String fresh = server.folder() + "fresh.mp3";
        // Rewrites the file so the reload below finds a new entry.
        saveFile("other", fresh);
        device.app.startService(new Intent(CACHE + "action.LOAD_CACHE").setClass(device.app, AudioCacheService.class));
        awaitCount("broadcast.LOADED", 2);
        assertTrue(cache.isDownloaded(fresh) && cache.isDownloaded(saved));

        cache.setItemFlag(later, true);
        // Switching to a file that does not exist still saves the file being left, with later in
        // it, reports an ERROR, and leaves later out of memory.
        cache.switchCacheFile("missing");
        awaitCount("broadcast.SAVED", 1);
        awaitCount("broadcast.ERROR", 1);
        assertTrue(file("other").isDownloaded(later) && file("other").isDownloaded(saved));
        assertFalse(cache.isDownloaded(later));
    }

    @Test
    public void loadCacheFileMergesAnotherFileOnce() throws Exception {
        String old = server.folder() + "old.mp3", again = server.folder() + "again.mp3";
        saveFile("old", old);

        cache.loadCacheFile("old");
        awaitCount("broadcast.LOADED", 1);
        assertEquals("old", device.last(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isDownloaded(old));
        // Once merged, the file is deleted, so loadCacheFile takes in a file's entries only once.
        device.await(() -> !device.app.getFileStreamPath("old").exists());

        saveFile("old", again);
        // Same name with new contents: nothing is merged and no second LOADED is sent.
        cache.loadCacheFile("old");
        device.pump();
        assertFalse(cache.isDownloaded(again));
        assertEquals(1, device.count(CACHE + "broadcast.LOADED"));
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsWrittenIntoItsFile() throws Exception {
        cache.switchCacheFile("first");
        String uri = server.folder() + "slow.mp3";
        assertTrue(cache.download(uri));
        // The slow track's response is held on the server's release latch, so the switch below
        // happens mid-transfer.
        device.await(() -> cache.getCacheItem(uri).state == CacheItem.DownloadState.DOWNLOADING);

        cache.switchCacheFile("second");
        device.pump();
        // Lets the held transfer finish after the switch.
        server.release.countDown();

        assertEquals(uri, device.awaitBroadcast(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        device.await(() -> device.count(CACHE + "broadcast.SAVED") > 0);
        // The finished download lands in first, the file it started under, not in second.
        assertTrue(file("first").isDownloaded(uri));
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void pastItsCapacityTheEldestEntryAndItsFileGo() throws Exception {
        String first = server.folder() + "first.mp3", second = server.folder() + "second.mp3";
        assertTrue(cache.download(first));
        assertTrue(cache.download(second));
        device.await(() -> cache.isDownloaded(first) && cache.isDownloaded(second));
        File firstFile = new File(cache.getItemPath(first));
        // The second entry's path is a folder that holds a file, which cannot be deleted.
        File secondFile = new File(cache.getItemPath(second));
        assertTrue(secondFile.delete() && secondFile.mkdir() && new File(secondFile, "inside").createNewFile());

        // With two downloaded entries, DEFAULT_CACHE_SIZE - 1 more puts the cache one over
        // capacity. Example: a size of 5 gives 2 + 4 = 6 entries, so first, the eldest, goes along
        // with its file.
        for (int i = 0; i < AudioCacheService.DEFAULT_CACHE_SIZE - 1; i++)
            cache.setItemState(server.folder() + i, CacheItem.DownloadState.QUEUED);
        assertEquals(first, device.awaitBroadcast(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(firstFile.exists() || cache.containsItem(first));

        // One more entry pushes out second; its directory cannot be deleted, so an ERROR carries
        // the message, yet the entry is still removed.
        cache.setItemState(server.folder() + "last", CacheItem.DownloadState.QUEUED);
        Intent error = device.awaitBroadcast(CACHE + "broadcast.ERROR");
        assertEquals(device.app.getString(R.string.unable_to_delete_file, secondFile.getPath()),
                error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(cache.containsItem(second));
    }
}
