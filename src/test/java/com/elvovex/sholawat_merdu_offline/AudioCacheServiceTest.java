package com.elvovex.sholawat_merdu_offline;

import static com.elvovex.sholawat_merdu_offline.Device.CACHE;
import static com.elvovex.sholawat_merdu_offline.Device.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        String uri = server.folder() + "track.mp3";
        assertTrue(cache.download(uri));
        device.awaitBroadcast(CACHE + "broadcast.DOWNLOADED");

        assertEquals(uri, device.last(CACHE + "broadcast.DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        String path = device.last(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(path, cache.getItemPath(uri));
        assertTrue(cache.isDownloaded(uri));
        assertArrayEquals(TrackServer.AUDIO, Files.readAllBytes(new File(path).toPath()));
    }
}
