/*
 * Robolectric tests for AudioCacheService's download, cancel and delete paths and its item-state
 * broadcasts, run against a local TrackServer. Each test drives the service by intent or by direct
 * call and lets Device pump the looper and the started services until a condition holds. It then
 * checks the recorded broadcasts, the cache entries, the files on disk and that the service left
 * the foreground.
 */
package com.elvovex.sholawat_merdu_offline;

import static com.elvovex.sholawat_merdu_offline.Device.CACHE;
import static com.elvovex.sholawat_merdu_offline.Device.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private TrackServer server;
    private Device device;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = new TrackServer();
        device = new Device(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ERROR",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.STATUS_CHANGE");
        cache = device.cacheService();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Sends a DOWNLOAD intent and blocks until the cache reports the URI downloaded, then returns
     * the URI.
     */
    private String download(String name) {
        String uri = server.folder() + name;
        device.app.startService(new Intent(CACHE + "action.DOWNLOAD").setClass(device.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        device.await(() -> cache.isDownloaded(uri));
        return uri;
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        String uri = download("track.mp3");

        assertEquals(uri, device.last(CACHE + "broadcast.DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        Intent downloaded = device.awaitBroadcast(CACHE + "broadcast.DOWNLOADED");
        // TO_PATH matches the cache's path for the URI, and the file there holds exactly the
        // server's bytes.
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, cache.getItemPath(uri));
        assertArrayEquals(TrackServer.AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A file already there is not fetched again, and the service does not stay in the foreground.
        assertTrue(cache.download(uri));
        assertEquals(path, device.awaitBroadcast(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // Still only one DOWNLOADING broadcast, which proves the second request fetched nothing.
        assertEquals(1, device.count(CACHE + "broadcast.DOWNLOADING"));
        // A fresh download after that still ends with the service out of the foreground.
        assertTrue(download("second.mp3").length() > 0);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void withoutNetworkNothingIsRequested() {
        device.disconnect();

        // download reports false at once, and no DOWNLOADING broadcast is sent.
        assertFalse(cache.download(server.folder() + "track.mp3"));
        device.pump();
        assertEquals(0, device.count(CACHE + "broadcast.DOWNLOADING"));
    }

    @Test
    public void aMissingFileOrAnHtmlPageIsAnError() {
        for (String name : new String[]{"missing.mp3", "page.mp3"}) {
            String uri = server.folder() + name;
            // Counted before each attempt, so the wait is for this URI's ERROR and not the
            // previous one's.
            long errors = device.count(CACHE + "broadcast.ERROR");
            assertTrue(cache.download(uri));
            device.await(() -> device.count(CACHE + "broadcast.ERROR") > errors);

            // The failed item stays in the cache in the ERROR state rather than being removed.
            assertEquals(CacheItem.DownloadState.ERROR, cache.getCacheItem(uri).state);
            // The FILE extra of ERROR carries a message naming the file.
            assertTrue(device.last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE").contains(name));
            assertFalse(cache.isDownloaded(uri));
            // No partial file is left at the item's path.
            assertFalse(new File(cache.getItemPath(uri)).exists());
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheTransfer() {
        String uri = server.folder() + "slow.mp3";
        assertTrue(cache.download(uri));
        // The progress notification shows while the transfer runs.
        NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        device.await(() -> cache.getCacheItem(uri).state == CacheItem.DownloadState.DOWNLOADING);
        assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        cache.cancelDownload(uri);
        device.pump();
        // The server's release latch held the slow response; opening it after the cancel checks
        // that data arriving later does not complete the download.
        server.release.countDown();
        device.await(() -> cache.getCacheItem(uri).state == CacheItem.DownloadState.CANCELLED);

        assertFalse(cache.isDownloaded(uri));
        assertFalse(new File(cache.getItemPath(uri)).exists());
        assertEquals(0, device.count(CACHE + "broadcast.DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = download("track.mp3");
        File file = new File(cache.getItemPath(uri));

        device.app.startService(new Intent(CACHE + "action.DELETE").setClass(device.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        Intent deleted = device.awaitBroadcast(CACHE + "broadcast.DELETED");

        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));

        // A local file is deleted without a network too.
        String offline = download("second.mp3");
        // Deleting needs no network: after disconnect, deleteItem still succeeds and a second
        // DELETED arrives.
        device.disconnect();
        assertTrue(cache.deleteItem(offline));
        device.await(() -> device.count(CACHE + "broadcast.DELETED") == 2);
        assertFalse(cache.isDownloaded(offline));
    }

    @Test
    public void deleteOfAGoneFileOrAnUnknownUri() {
        String uri = download("track.mp3");
        assertTrue(new File(cache.getItemPath(uri)).delete());

        // Returns true for a known URI even though its file is already gone, and clears the
        // downloaded mark.
        assertTrue(cache.deleteItem(uri));
        assertFalse(cache.isDownloaded(uri));
        // An unknown URI returns false; neither case sends a DELETED broadcast.
        assertFalse(cache.deleteItem(server.folder() + "unknown.mp3"));
        device.pump();
        assertEquals(0, device.count(CACHE + "broadcast.DELETED"));
    }

    @Test
    public void itemStateChangesAreBroadcast() {
        String uri = server.folder() + "set.mp3";
        assertFalse(cache.containsItem(uri));

        // Creates the entry on the fly, since containsItem was false before.
        cache.setItemProgressState(uri, 40, CacheItem.DownloadState.DOWNLOADING);
        cache.setItemFlag(uri, true);
        Intent change = device.awaitBroadcast(CACHE + "broadcast.STATUS_CHANGE");

        assertEquals(uri, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        CacheItem item = cache.getCacheItem(uri);
        assertEquals(40, item.progress);
        // isDownloaded follows the flag, not the state: it is true here while the state is still
        // DOWNLOADING.
        assertTrue(cache.containsItem(uri) && cache.isDownloaded(uri));
    }
}
