/*
 * Holds a playlist as seven header strings and four parallel track arrays, index i of each
 * describing track i. PlaylistLoader writes it to a private app file and reads it back in the same
 * field order. PlaylistExpander gathers tracks in batches and builds a new Playlist from them.
 * Both extend Job, whose volatile state another thread may set to CANCELLED; the work checks that
 * state, and moveTo keeps it. A loader is used as readHeader then readPlaylist, or is made with a
 * playlist and then write.
 */
package com.elvovex.sholawat_merdu_offline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A playlist: its header and its tracks, one entry of files, titles, descriptions and trackTypes
 * each.
 */
public class Playlist {

    public String id, name, title, author, description, artwork, folder;
    /**
     * Empty rather than null, so a new Playlist has zero tracks and their lengths can be read
     * without checks.
     */
    public String[] files = {}, titles = {}, descriptions = {}, trackTypes = {};

    /**
     * The state of a loader or expander. The managers set CANCELLED from another thread; the
     * work checks it and stops.
     */
    abstract static class Job {
        volatile PlaylistLoader.State state = PlaylistLoader.State.IDLE;

        /**
         * Keeps a CANCELLED state as it is, so a later step such as DONE does not overwrite it.
         */
        synchronized void moveTo(PlaylistLoader.State next) {
            if (state != PlaylistLoader.State.CANCELLED)
                state = next;
        }

        void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        /** Begun and waiting for its next step. */
        boolean isStarted() {
            return state == PlaylistLoader.State.STARTED;
        }

        boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        boolean hasFailed() {
            return state == PlaylistLoader.State.FAILED;
        }
    }

    /**
     * Reads and writes a playlist file in the app's files folder: the saved time, the header
     * fields, the track count and each track's fields, as DataOutputStream writes them.
     */
    static class PlaylistLoader extends Job {

        /**
         * A loader goes IDLE, then RUNNING, then STARTED after readHeader, or DONE after
         * readPlaylist and write; an IOException gives FAILED.
         */
        enum State { IDLE, STARTED, RUNNING, DONE, FAILED, CANCELLED }

        /** When the file read by readHeader was saved, in milliseconds since the epoch. */
        long savedAt;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist file whole, in one pass: savedAt and the header for the age check,
         * and the tracks that readPlaylist then hands over.
         */
        void readHeader(Context context, String filename) throws IOException {
            moveTo(State.RUNNING);
            // The reads must match write exactly: a long, seven UTF strings, an int count, then
            // for each track four strings in files, titles, descriptions, trackTypes order.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                savedAt = in.readLong();
                Playlist result = new Playlist();
                result.id = in.readUTF();
                result.name = in.readUTF();
                result.title = in.readUTF();
                result.author = in.readUTF();
                result.description = in.readUTF();
                result.artwork = in.readUTF();
                result.folder = in.readUTF();
                int count = in.readInt();
                // A negative count means another layout; without this check the allocation would
                // throw NegativeArraySizeException rather than an IOException.
                if (count < 0)
                    throw new IOException("Not a playlist file: " + filename);
                String[][] tracks = new String[4][count];
                // Checked once per track, so a cancel stops the read early and the unread entries
                // stay null.
                for (int i = 0; i < count && !isCancelled(); i++)
                    for (String[] field : tracks)
                        field[i] = in.readUTF();
                result.files = tracks[0];
                result.titles = tracks[1];
                result.descriptions = tracks[2];
                result.trackTypes = tracks[3];
                playlist = result;
            } catch (IOException e) {
                // The stream is already closed here; the state records the failure and the caller
                // still gets the exception.
                moveTo(State.FAILED);
                throw e;
            }
            moveTo(State.STARTED);
        }

        /** The playlist that readHeader read. */
        Playlist readPlaylist(Context context) throws IOException {
            // Does no I/O; without a prior readHeader it returns the constructor's playlist, which
            // is null for the no-argument constructor.
            moveTo(State.DONE);
            return playlist;
        }

        void write(Context context, String filename) throws IOException {
            moveTo(State.RUNNING);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(System.currentTimeMillis());
                for (String field : new String[]{playlist.id, playlist.name, playlist.title, playlist.author,
                        playlist.description, playlist.artwork, playlist.folder})
                    out.writeUTF(field != null ? field : "");
                // The count is files.length; shorter parallel arrays are padded with "" and longer
                // ones are cut. Example: 3 files and 2 titles write a third title of "".
                out.writeInt(playlist.files.length);
                for (int i = 0; i < playlist.files.length; i++)
                    for (String[] field : new String[][]{playlist.files, playlist.titles, playlist.descriptions,
                            playlist.trackTypes})
                        out.writeUTF(i < field.length && field[i] != null ? field[i] : "");
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
            moveTo(State.DONE);
        }
    }

    /**
     * Builds a playlist from a header and tracks added from string arrays.
     */
    static class PlaylistExpander extends Job {

        /**
         * Only id and name come from the constructor; the other header fields start null.
         */
        String id, name, title, author, description, artwork, folder;
        String[] files = {}, titles = {}, descriptions = {}, trackTypes = {};

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track for each entry of files. A field that the tracks so far lack is padded
         * with "" so that every track keeps its own values.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            moveTo(PlaylistLoader.State.RUNNING);
            // All four arrays become before + files.length long, so they stay equal in length;
            // files.length sets how many tracks are added. Example: 2 tracks so far, 3 files and 1
            // title give titles [t0, t1, new0, "", ""].
            int before = this.files.length;
            this.files = append(this.files, before, files, files.length);
            this.titles = append(this.titles, before, titles, files.length);
            this.descriptions = append(this.descriptions, before, descriptions, files.length);
            this.trackTypes = append(this.trackTypes, before, trackTypes, files.length);
            moveTo(PlaylistLoader.State.STARTED);
            return this;
        }

        private static String[] append(String[] head, int headLength, String[] tail, int tailLength) {
            // copyOf keeps head's first headLength entries and adds null slots; the loop fills
            // those slots from tail, or with "" past its end, and turns null head entries into "".
            String[] result = Arrays.copyOf(head, headLength + tailLength);
            for (int i = 0; i < result.length; i++) {
                int t = i - headLength;
                if (t >= 0)
                    result[i] = (t < tail.length ? tail[t] : "");
                else if (result[i] == null)
                    result[i] = "";
            }
            return result;
        }

        /** The playlist, or null once cancelled. */
        Playlist build() {
            // A cancelled expander builds nothing and stays CANCELLED.
            if (isCancelled())
                return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.folder = folder;
            // Handed over by reference; later addTracks calls give the expander new arrays instead
            // of writing into these.
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            moveTo(PlaylistLoader.State.DONE);
            return playlist;
        }
    }
}
