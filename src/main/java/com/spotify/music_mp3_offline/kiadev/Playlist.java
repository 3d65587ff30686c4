package com.spotify.music_mp3_offline.kiadev;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. The playlist managers store it with PlaylistFile and fill it from
 * resource arrays with PlaylistExpander.
 */
class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    String id;
    String name;
    String title;
    String source;
    String playlistName;
    String genre;
    String description;
    String artwork;
    String category;
    String author;
    String arrayConverter;
    String licenseDir;
    String licenseKey;
    String rootDir;
    String mediaDir;
    String sourceDir;
    String imageDir;
    int trackIndex;
    long trackPosition;
    boolean repeatMode;
    boolean shuffleMode;
    List<AudioItem> tracks = new ArrayList<>();

    Playlist() {
    }

    Playlist(Playlist other) {
        id = other.id;
        name = other.name;
        title = other.title;
        source = other.source;
        playlistName = other.playlistName;
        genre = other.genre;
        description = other.description;
        artwork = other.artwork;
        category = other.category;
        author = other.author;
        arrayConverter = other.arrayConverter;
        licenseDir = other.licenseDir;
        licenseKey = other.licenseKey;
        rootDir = other.rootDir;
        mediaDir = other.mediaDir;
        sourceDir = other.sourceDir;
        imageDir = other.imageDir;
        trackIndex = other.trackIndex;
        trackPosition = other.trackPosition;
        repeatMode = other.repeatMode;
        shuffleMode = other.shuffleMode;
        tracks = new ArrayList<>(other.tracks);
    }

    /**
     * A playlist in one of the app's private files: the time it was written, then the playlist.
     * The managers set state to CANCELLED from the main thread while a read or write runs.
     */
    static class PlaylistFile {
        enum StorageState { IDLE, READING, WRITING, DONE, CANCELLED, FAILED }

        volatile StorageState state = StorageState.IDLE;
        /** When the playlist was written, in wall-clock millis. */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when its
         * content is not a playlist.
         */
        void read(Context context, String filename) throws IOException {
            state = StorageState.READING;
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                timestamp = in.readLong();
                playlist = (Playlist) in.readObject();
                end(StorageState.DONE);
            } catch (IOException e) {
                end(StorageState.FAILED);
                throw e;
            } catch (ClassNotFoundException | ClassCastException e) {
                end(StorageState.FAILED);
                throw new IOException(e);
            }
        }

        void write(Context context, String filename) throws IOException {
            state = StorageState.WRITING;
            timestamp = System.currentTimeMillis();
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                out.writeLong(timestamp);
                out.writeObject(playlist);
                end(StorageState.DONE);
            } catch (IOException e) {
                end(StorageState.FAILED);
                throw e;
            }
        }

        /** A cancel that came in meanwhile is kept. */
        private void end(StorageState result) {
            if (state != StorageState.CANCELLED) {
                state = result;
            }
        }

        Playlist toPlaylist(Context context) {
            return playlist;
        }

        boolean isReading() {
            return state == StorageState.READING;
        }

        boolean isWriting() {
            return state == StorageState.WRITING;
        }

        boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        boolean hasFailed() {
            return state == StorageState.FAILED;
        }
    }

    /**
     * Builds a new playlist with the given id and name from the tracks in resource arrays. The
     * managers copy the other fields over before addTracks; build gives null once cancelled.
     */
    static class PlaylistExpander extends Playlist {
        private static final long serialVersionUID = 1L;

        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private volatile State state = State.PENDING;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** The four arrays hold one entry a track, in the same order. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = State.DONE;
            return new Playlist(this);
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void cancel() {
            state = State.CANCELLED;
        }
    }
}
