/*
 * Runs one set of service tests against two PlaylistManager classes, each paired with the domain
 * its intent names use. The constructor derives the action and broadcast prefix and the extra-key
 * prefix from those two values. setUp gives the Device the five broadcast actions to record, and
 * run starts the service, then waits for a new broadcast of the expected kind. The manager's
 * static members (readStatus, getCurrentPlaylist, setCurrentPlaylist, createLoadIntent and the
 * is... checks) are reached by reflection through call, since the class is known only by name.
 */
package com.elvovex.sholawat_merdu_offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Each job of both PlaylistManagers, each under its own names. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The {0} pattern labels each run with the manager's class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                new Object[]{"Audioplayer_1602854864_ae5481aec0_PlaylistManager", "com.elvovex"},
                new Object[]{"Audioplayer_1581135533_32170e580a_PlaylistManager", "com.example"});
    }

    private final String prefix;
    private final String extra;
    private final Class<?> type;
    private Device device;

    public PlaylistManagerTest(String manager, String domain) throws ClassNotFoundException {
        // The manager is looked up in the test's own package.
        type = Class.forName(getClass().getPackage().getName() + "." + manager);
        // For "Audioplayer_1602854864_ae5481aec0_PlaylistManager" with "com.elvovex" this gives
        // "com.elvovex.sholawat_merdu_offline.Audioplayer_1602854864_ae5481aec0.PlaylistManager.",
        // to which "action." or "broadcast." and a name are added.
        prefix = domain + ".sholawat_merdu_offline." + manager.replace("_PlaylistManager", ".PlaylistManager.");
        // Extra keys carry no class part, so both managers read the same extra names under their
        // domain.
        extra = domain + ".sholawat_merdu_offline.PlaylistManager.extra.";
    }

    @Before
    public void setUp() {
        String[] broadcasts = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
        for (int i = 0; i < broadcasts.length; i++)
            broadcasts[i] = prefix + "broadcast." + broadcasts[i];
        // The Device gets the full action strings, e.g. prefix + "broadcast.ERROR"; count and last
        // are later asked for the same strings.
        device = new Device(broadcasts);
    }

    /**
     * Invokes the first declared method with that name, whatever its parameters, on a null
     * receiver, so it must be static and its name unique in the class. An exception thrown inside
     * arrives wrapped in InvocationTargetException.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * setClassName sends the intent to this manager explicitly, so the action string alone does
     * not pick the service.
     */
    private Intent intent(String action, String filename) {
        return new Intent(prefix + "action." + action).setClassName(device.app, type.getName())
                .putExtra(extra + "FILENAME", filename);
    }

    /** Starts the manager with the intent and gives the broadcast that answers it. */
    private Intent run(Intent intent, String broadcast) {
        // The count is taken before the service starts, so only a broadcast sent after this call
        // ends the wait; an earlier one with the same action does not.
        long before = device.count(prefix + "broadcast." + broadcast);
        device.app.startService(intent);
        device.await(() -> device.count(prefix + "broadcast." + broadcast) > before);
        return device.last(prefix + "broadcast." + broadcast);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call("readStatus", (ContextWrapper) device.app);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    private void makeCurrent(String... files) throws Exception {
        Playlist playlist = new Playlist();
        playlist.id = "id";
        playlist.name = "name";
        playlist.title = "Title";
        playlist.folder = "http://127.0.0.1/folder/";
        // One array serves as files, titles, descriptions and track types, so a track's entries
        // are all equal; the loaded descriptions checked below are therefore the file names.
        playlist.files = playlist.titles = playlist.descriptions = playlist.trackTypes = files;
        call("setCurrentPlaylist", playlist);
    }

    private Intent expand() {
        // Passes the four resource arrays by id and asks for a save after expanding, to the file
        // "expanded".
        return intent("EXPAND", "expanded").putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadGivesBackASavedPlaylist() throws Exception {
        makeCurrent("a.mp3", "b.mp3");
        // The saved broadcast echoes the file name it was given.
        assertEquals("list", run(intent("SAVE", "list"), "PLAYLIST_SAVED").getStringExtra(extra + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        // The (Object) cast passes one null argument; a bare null would become the whole argument
        // array. With the playlist cleared, everything checked after the load must come from the
        // file.
        call("setCurrentPlaylist", (Object) null);

        Intent loaded = run((Intent) call("createLoadIntent", device.app, "list"), "PLAYLIST_LOADED");

        assertEquals("list", loaded.getStringExtra(extra + "FILENAME"));
        assertEquals("id", loaded.getStringExtra(extra + "PLAYLIST_ID"));
        // After the load the stored status moves from SAVED to FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("Title", current().title);
        assertEquals("http://127.0.0.1/folder/", current().folder);
        assertArrayEquals(new String[]{"a.mp3", "b.mp3"}, current().descriptions);
    }

    @Test
    public void loadTellsWhyNothingWasLoaded() throws Exception {
        makeCurrent("a.mp3");
        run(intent("SAVE", "list"), "PLAYLIST_SAVED");
        // Sleeping past the 10 ms maximum age passed below makes the just-saved file count as
        // stale.
        Thread.sleep(20);
        Intent stale = run(intent("LOAD", "list").putExtra(extra + "MAX_AGE_MILLISECS", 10L), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(extra + "STATUS"));

        Intent missing = run((Intent) call("createLoadIntent", device.app, "none"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(extra + "STATUS"));

        // Bytes that do not form a playlist give ERROR_LOADING rather than NOT_FOUND.
        try (FileOutputStream out = device.app.openFileOutput("bad", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Intent unreadable = run((Intent) call("createLoadIntent", device.app, "bad"), "PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", unreadable.getStringExtra(extra + "STATUS"));

        // An empty file name is answered on ERROR, not on PLAYLIST_NOT_LOADED, though with the
        // same ERROR_LOADING status.
        assertEquals("ERROR_LOADING", run(intent("LOAD", ""), "ERROR").getStringExtra(extra + "STATUS"));
    }

    @Test
    public void expandAddsTheArraysTracksAndSaves() throws Exception {
        // Starts from an empty playlist, so the expanded titles come only from the resource
        // arrays.
        makeCurrent();
        assertEquals("id", run(expand(), "PLAYLIST_EXPANDED").getStringExtra(extra + "PLAYLIST_ID"));
        // Expanding also hands the same Playlist object to AudioService.playlist.
        assertSame(current(), AudioService.playlist);
        String[] titles = device.app.getResources().getStringArray(R.array.playlist_titles);
        assertArrayEquals(titles, current().titles);
        // The playlist's own title and folder survive the expansion.
        assertEquals("Title", current().title);
        assertEquals("http://127.0.0.1/folder/", current().folder);

        // The save comes after the expanded broadcast, so it is awaited before the file is read
        // back.
        device.await(() -> device.count(prefix + "broadcast.PLAYLIST_SAVED") > 0);
        call("setCurrentPlaylist", (Object) null);
        run((Intent) call("createLoadIntent", device.app, "expanded"), "PLAYLIST_LOADED");
        assertArrayEquals(titles, current().titles);
        assertArrayEquals(device.app.getResources().getStringArray(R.array.playlist_descriptions), current().descriptions);
    }

    @Test
    public void withoutACurrentPlaylistExpandAndSaveFail() throws Exception {
        // With no current playlist, expand answers on ERROR and its failure is also stored as the
        // status.
        assertEquals("ERROR_EXPANDING", run(expand(), "ERROR").getStringExtra(extra + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals("ERROR_SAVING", run(intent("SAVE", "list"), "ERROR").getStringExtra(extra + "STATUS"));
        // Neither failure leaves a current playlist behind.
        assertNull(current());
    }

    @Test
    public void cancelStopsLaterWork() throws Exception {
        makeCurrent("a.mp3");
        run(intent("SAVE", "list"), "PLAYLIST_SAVED");
        // CANCEL gets no broadcast to wait for; the load and expand that follow both report
        // cancellation.
        device.app.startService(new Intent(prefix + "action.CANCEL").setClassName(device.app, type.getName()));

        Intent load = run((Intent) call("createLoadIntent", device.app, "list"), "ERROR");
        assertEquals("CANCELLED_LOADING", load.getStringExtra(extra + "STATUS"));
        // Errors so far are counted so that the stream skips them and takes the first new ERROR,
        // while run() returns the last one.
        long errors = device.count(prefix + "broadcast.ERROR");
        run(expand(), "ERROR");
        assertEquals("CANCELLED_EXPANDING", device.broadcasts.stream().filter(i -> i.getAction().endsWith("broadcast.ERROR"))
                .skip(errors).findFirst().get().getStringExtra(extra + "STATUS"));
        // A cancelled load never broadcasts PLAYLIST_LOADED.
        assertEquals(0, device.count(prefix + "broadcast.PLAYLIST_LOADED"));
    }

    @Test
    public void statusChecksAnswerFromTheStoredStatus() throws Exception {
        // With nothing stored, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        for (PlaylistStatus stored : new PlaylistStatus[]{PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.FRESH}) {
            // The preferences file is named by the prefix without its final dot; the status is
            // stored under "STATUS" as the enum name.
            device.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit()
                    .putString("STATUS", stored.name()).commit();
            assertEquals(stored, status());
            // EXPANDING counts as every step; another status only as its own.
            String word = stored.name().charAt(0) + stored.name().substring(1).toLowerCase(Locale.ROOT);
            // Turns e.g. "LOADING" into "Loading". Each static method starting with "is" must
            // return true exactly when its name contains that word, or for every stored status
            // that is EXPANDING.
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().startsWith("is"))
                    assertEquals(method.getName(), stored == PlaylistStatus.EXPANDING || method.getName().contains(word),
                            method.invoke(null, device.app));
            }
        }
    }
}
