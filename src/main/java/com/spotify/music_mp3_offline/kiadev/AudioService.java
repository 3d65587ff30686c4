/*
 * Plays one file at a time: every start command first releases the current MediaPlayer, then a
 * PLAY request builds a new one. The static playlist field is written by the playlist managers
 * through the two hooks and read only when a track starts, so a change of repeatMode applies from
 * the next play on.
 */
package com.spotify.music_mp3_offline.kiadev;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a local audio file with MediaPlayer. The playlist managers hand it the playlist it plays
 * from; that playlist's repeatMode makes playback loop.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.spotify.music_mp3_offline.kiadev.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.spotify.music_mp3_offline.kiadev.AudioService.action.STOP";
    static final String EXTRA_PATH = "com.spotify.music_mp3_offline.kiadev.extra.PATH";

    /**
     * volatile, so a playlist assigned from another thread is seen by the main thread that starts
     * playback.
     */
    private static volatile Playlist playlist;
    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /** A play intent plays its PATH, and any other intent stops playback. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Releasing first means a PLAY during playback replaces the track, and any other intent
        // leaves nothing playing.
        release();
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            player = new MediaPlayer();
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                // Read once into a local so the null check and the repeatMode read see the same
                // playlist.
                Playlist current = playlist;
                player.setLooping(current != null && current.repeatMode);
                // prepare is synchronous and throws IOException when the file can't be opened,
                // which leads to the stop path below.
                player.prepare();
                player.start();
                return START_NOT_STICKY;
            } catch (IOException e) {
                e.printStackTrace();
                release();
            }
        }
        // Reached on STOP, on a null intent or after a failed start; onDestroy then calls release
        // again, which its null check turns into a no-op.
        stopSelf();
        return START_NOT_STICKY;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
