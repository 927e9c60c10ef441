/*
 * Drives the player Activity end to end under Robolectric against a local TrackServer. Each test
 * writes the server's folder into the "track_folder" setting, launches the app through
 * StartPlayer, then taps, long-presses or inspects the grid. The helpers share the server, the
 * Device and, for the column tests, the grid field. They wait on the player's own fields
 * (mediaPlayer, infoReady, lastError) so they stay in step with background downloads and tag
 * reading. tearDown must close the server so that a held /slow.mp3 response is released.
 */
package com.elvovex.sholawat_merdu_offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * One server per test; its port is chosen at start, so the folder URL has to be read from this
     * instance through folder().
     */
    private TrackServer server;
    private Device device;
    /**
     * Set only by columns(), so a column test can detach and re-attach the same grid after
     * measuring it.
     */
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        server = new TrackServer();
        device = new Device();
        // The stand-in MediaPlayer plays any file as one second of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * commit() writes the folder before the launch, so the Activity finds it when created; the
     * call returns once the grid has cells.
     */
    private Audioplayer_1602854864_ae5481aec0 start(String folder) {
        device.app.getSharedPreferences("settings", 0).edit().putString("track_folder", folder).commit();
        return StartPlayer.start(device);
    }

    /**
     * Reads only attached child views, so it gives the titles laid out on screen, which can be
     * fewer than the adapter's item count.
     */
    private static String[] shownTitles(Audioplayer_1602854864_ae5481aec0 player) {
        String[] titles = new String[player.grid.getChildCount()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = ((TextView) player.grid.getChildAt(i)).getText().toString();
        return titles;
    }

    private String[] appArray(int id) {
        return device.app.getResources().getStringArray(id);
    }

    /**
     * True only when a MediaPlayer exists and its shadow is in STARTED; a prepared or stopped
     * player counts as not playing.
     */
    private boolean playing(Audioplayer_1602854864_ae5481aec0 player) {
        return player.mediaPlayer != null
                && ((ShadowMediaPlayer) Shadow.extract(player.mediaPlayer)).getState() == ShadowMediaPlayer.State.STARTED;
    }

    /**
     * Also waits for the Activity title to equal this track's title, which rules out a player left
     * over from an earlier track; returns the player that is then current.
     */
    private MediaPlayer play(Audioplayer_1602854864_ae5481aec0 player, int track) {
        player.grid.getChildAt(track).performClick();
        device.await(() -> playing(player) && player.getTitle().equals(player.items.get(track).title));
        return player.mediaPlayer;
    }

    @Test
    public void startShowsTheAppPlaylistAndThenTheSavedOne() throws Exception {
        Audioplayer_1602854864_ae5481aec0 player = start(server.folder());
        String[] titles = appArray(R.array.playlist_titles);
        assertEquals(titles.length, player.grid.getAdapter().getItemCount());
        // Only laid-out cells are compared: copyOf trims the resource titles to the child count,
        // e.g. 6 visible cells of 20 items compares the first 6.
        assertArrayEquals(java.util.Arrays.copyOf(titles, player.grid.getChildCount()), shownTitles(player));
        // The first start must have written the playlist file and registered the audio cache.
        assertTrue(device.app.getFileStreamPath(Audioplayer_1602854864_ae5481aec0.PLAYLIST_FILE_NAME).exists());
        assertTrue(AudioCacheService.getCache(Audioplayer_1602854864_ae5481aec0.CACHE_FILE_NAME) != null);

        // A later start shows the saved playlist, with the folder it was saved with.
        Audioplayer_1602854864_ae5481aec0_PlaylistManager.setCurrentPlaylist(null);
        // Clearing the in-memory playlist above forces this start to read the file; the different
        // folder passed here must not replace the saved one.
        Audioplayer_1602854864_ae5481aec0 later = start("http://127.0.0.1:1/elsewhere/");
        assertArrayEquals(shownTitles(player), shownTitles(later));
        // Track 0's uri is the saved folder plus the first file name from resources.
        assertEquals(server.folder() + appArray(R.array.playlist_files)[0], later.items.get(0).uri);
    }

    /**
     * Builds the Activity by hand rather than through StartPlayer, so the grid can get a fixed
     * 1600-pixel width before it is laid out; returns the resulting span count.
     */
    private int columns() {
        // Prepared before create, as StartPlayer.start also does first.
        device.cacheService();
        ActivityController<Audioplayer_1602854864_ae5481aec0> controller =
                Robolectric.buildActivity(Audioplayer_1602854864_ae5481aec0.class).create();
        controller.get().grid.setLayoutParams(new FrameLayout.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        controller.start().resume().visible();
        // The span count is read only after the grid has cells, that is, after layout.
        device.await(() -> controller.get().grid.getChildCount() > 0);
        grid = controller.get().grid;
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void aLargeScreenFitsTheColumnsToTheGrid() {
        // The grid is 1600 pixels, which is 1600 dp at mdpi, on an xlarge screen; the fitted count
        // is expected to be 4.
        assertEquals(4, columns());
        // Attached again, the grid is fitted from the base count once more.
        ViewGroup parent = (ViewGroup) grid.getParent();
        // Removing and adding the view runs its detach and attach handling again.
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void anotherScreenKeepsTheBaseColumns() {
        // Same width but a normal-size screen: the span count stays at GRID_COLUMNS.
        assertEquals(Audioplayer_1602854864_ae5481aec0.GRID_COLUMNS, columns());
    }

    @Test
    public void aTapDownloadsThenPlaysATrack() {
        Audioplayer_1602854864_ae5481aec0 player = start(server.folder());
        // The first tap must download before playing, so play() waits for it.
        MediaPlayer first = play(player, 0);
        String uri = player.items.get(0).uri;
        assertTrue(player.audioCache.isDownloaded(uri));
        // The MediaPlayer must be given the cached file's path, not the remote uri.
        assertEquals(DataSource.toDataSource(player.audioCache.getItemPath(uri)),
                ((ShadowMediaPlayer) Shadow.extract(first)).getDataSource());

        // A downloaded track plays at once.
        player.grid.getChildAt(0).performClick();
        // No wait here: playback of a cached track has already started when performClick returns,
        // with a new MediaPlayer.
        assertNotSame(first, player.mediaPlayer);
        assertTrue(playing(player));
    }

    @Test
    public void aFailedDownloadOrNoConnectionPlaysNothing() {
        // The "missing" segment makes the server answer 404 for every track under this folder.
        Audioplayer_1602854864_ae5481aec0 player = start(server.folder() + "missing/");
        player.grid.getChildAt(0).performClick();
        // lastError is set by the background download, so it is awaited; the message must carry
        // the HTTP code.
        device.await(() -> player.lastError != null);
        assertTrue(player.lastError, player.lastError.contains("404"));
        assertNull(player.mediaPlayer);

        // Once disconnected, the tap fails before any download, so lastError is checked without
        // waiting.
        device.disconnect();
        player.grid.getChildAt(1).performClick();
        assertEquals(device.app.getString(R.string.no_connection), player.lastError);
        assertNull(player.mediaPlayer);
    }

    /**
     * Resets infoReady so the wait is for this long-press and not an earlier one; returns the
     * message of the latest dialog after checking that it shows the track's title.
     */
    private String infoShown(Audioplayer_1602854864_ae5481aec0 player, int track) {
        player.infoReady = false;
        player.grid.getChildAt(track).performLongClick();
        device.await(() -> player.infoReady);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(player.items.get(track).title, shadowOf(dialog).getTitle().toString());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void aLongPressShowsTheTrackInfo() {
        Audioplayer_1602854864_ae5481aec0 player = start(server.folder());
        String[] descriptions = appArray(R.array.playlist_descriptions);
        // Track 0 has not been downloaded, so only its description from resources is shown.
        assertEquals(descriptions[0], infoShown(player, 0));

        // Playing track 1 puts its file in the cache, the path that the tags are registered for.
        play(player, 1);
        String path = player.audioCache.getItemPath(player.items.get(1).uri);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Artist B");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album C");
        // Each tag present adds a labelled line, in this order, above the description.
        assertEquals("Artist: Artist A\nAlbum artist: Artist B\nAlbum: Album C\n" + descriptions[1], infoShown(player, 1));

        // Track 2 is cached but has no tags registered, so only its description shows.
        play(player, 2);
        assertEquals(descriptions[2], infoShown(player, 2));
    }

    @Test
    public void unreadableTagsShowAToast() {
        Audioplayer_1602854864_ae5481aec0 player = start(server.folder());
        play(player, 0);
        // Registering an exception for the cached file's data source makes reading its tags throw.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(player.audioCache.getItemPath(player.items.get(0).uri)), new IllegalArgumentException());

        player.grid.getChildAt(0).performLongClick();
        // The toast comes from the background info work, so it is awaited.
        device.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(device.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
