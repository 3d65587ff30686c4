package com.spotify.music_mp3_offline.kiadev;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private Host host;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.ACTION_PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void expandSavesThenLoadReadsThePlaylistBack() {
        Playlist playlist = new Playlist();
        playlist.id = "list";
        Audioplayer_1618324784_5ce96d46b0_PlaylistManager.setSharedPlaylist(playlist);
        host.start(new Intent(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.ACTION_EXPAND, null, host.app, Audioplayer_1618324784_5ce96d46b0_PlaylistManager.class)
                .putExtra(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.EXTRA_FILENAME, "saved")
                .putExtra(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        Audioplayer_1618324784_5ce96d46b0_PlaylistManager.setSharedPlaylist(null);
        host.start(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.createLoadIntent(host.app, "saved"));
        host.run();

        assertEquals(3, broadcasts.size());
        assertEquals(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.BROADCAST_PLAYLIST_SAVED, broadcasts.get(1).getAction());
        assertEquals(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.BROADCAST_PLAYLIST_LOADED, broadcasts.get(2).getAction());
        Playlist loaded = Audioplayer_1618324784_5ce96d46b0_PlaylistManager.getSharedPlaylist();
        assertEquals("list", loaded.id);
        assertEquals(3, loaded.tracks.size());
        assertEquals("Evening Tone", loaded.tracks.get(1).title);
        assertEquals(LoadStatus.FRESH, Audioplayer_1618324784_5ce96d46b0_PlaylistManager.readStatus(host.app));
    }
}
