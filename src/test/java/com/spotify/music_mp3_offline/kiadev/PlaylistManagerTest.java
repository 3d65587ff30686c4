/*
 * Tests the playlist manager services, which load, expand, save and cancel playlists in answer to
 * intents and report results as local broadcasts and a stored load status. Each intent goes
 * through Host.start, which idles the service's worker looper, while host.run lets the main looper
 * deliver the queued broadcasts to the receiver registered before each test. One test sends an
 * expand through each of five manager classes. The others each check one outcome: stale
 * timestamps, missing or unreadable files, an empty name, nothing to expand, a cancel, and a
 * cancelled expander.
 */
package com.spotify.music_mp3_offline.kiadev;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private Host host;
    /**
     * Broadcasts are kept in order of delivery, and tests index the list to check that order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // Listens for the five result actions under the manager's action prefix.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.ACTION_PREFIX + "broadcast." + name);
        }
        // Every category of an intent must be in the filter, so without this one, broadcasts
        // carrying CATEGORY_DEFAULT would be rejected.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, so broadcasts arrive only when a
        // test calls host.run.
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
        // The expand starts from this shared playlist, and the loaded result keeps its id.
        Audioplayer_1618324784_5ce96d46b0_PlaylistManager.setSharedPlaylist(playlist);
        host.start(new Intent(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.ACTION_EXPAND, null, host.app, Audioplayer_1618324784_5ce96d46b0_PlaylistManager.class)
                .putExtra(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.EXTRA_FILENAME, "saved")
                .putExtra(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        // With the shared playlist cleared, the playlist found after the load can only come from
        // the file named saved.
        Audioplayer_1618324784_5ce96d46b0_PlaylistManager.setSharedPlaylist(null);
        host.start(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.createLoadIntent(host.app, "saved"));
        host.run();

        // There is one broadcast each for the expand, the save and the load, in that order.
        assertEquals(3, broadcasts.size());
        assertEquals(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.BROADCAST_PLAYLIST_SAVED, broadcasts.get(1).getAction());
        assertEquals(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.BROADCAST_PLAYLIST_LOADED, broadcasts.get(2).getAction());
        Playlist loaded = Audioplayer_1618324784_5ce96d46b0_PlaylistManager.getSharedPlaylist();
        assertEquals("list", loaded.id);
        // Three tracks, one per entry of the playlist resource arrays.
        assertEquals(3, loaded.tracks.size());
        assertEquals("Evening Tone", loaded.tracks.get(1).title);
        // A file saved moments ago is fresh.
        assertEquals(LoadStatus.FRESH, Audioplayer_1618324784_5ce96d46b0_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void eachManagerHandsTheExpandedPlaylistToTheAudioService() {
        Playlist playlist = new Playlist();
        Audioplayer_1618324168_b131d9fc11_PlaylistManager.setCurrentPlaylist(playlist);
        Audioplayer_1618324784_5ce96d46b0_PlaylistManager.setSharedPlaylist(playlist);
        Audioplayer_1618325301_4dcae3013b_PlaylistManager.setCurrentPlaylist(playlist);
        Audioplayer_1618326422_440719fe5d_PlaylistManager.setCurrentPlaylist(playlist);
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(playlist);
        for (Intent load : List.of(Audioplayer_1618324168_b131d9fc11_PlaylistManager.createLoadIntent(host.app, ""),
                Audioplayer_1618324784_5ce96d46b0_PlaylistManager.createLoadIntent(host.app, ""),
                Audioplayer_1618325301_4dcae3013b_PlaylistManager.createLoadIntent(host.app, ""),
                Audioplayer_1618326422_440719fe5d_PlaylistManager.createLoadIntent(host.app, ""),
                Audioplayer_Service_PlaylistManager.createLoadIntent(host.app, ""))) {
            // The check after the expand reads AudioService's static playlist, so each manager
            // must leave it holding the 3 expanded tracks.
            AudioService.onPlaylistLoaded(playlist);
            // a manager's extras share the prefix of the FILENAME extra in its load intent
            String extra = load.getExtras().keySet().stream().filter(key -> key.endsWith("FILENAME")).findFirst().get().replace("FILENAME", "");
            // The copy keeps the load intent's component and filename extra; only the action
            // changes from LOAD to EXPAND.
            host.start(new Intent(load).setAction(load.getAction().replace("action.LOAD", "action.EXPAND"))
                    .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                    .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                    .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
            Playlist played = ReflectionHelpers.getStaticField(AudioService.class, "playlist");
            // The load action is the failure message, so a failure names the manager.
            assertEquals(load.getAction(), 3, played.tracks.size());
        }
    }

    /** A playlist file as PlaylistFile writes it, stamped with the given time. */
    private void writePlaylist(String filename, long timestamp) throws IOException {
        // Mode 0 makes a private file, in the same place openFileOutput and the load by name use.
        try (ObjectOutputStream out = new ObjectOutputStream(host.app.openFileOutput(filename, 0))) {
            out.writeLong(timestamp);
            out.writeObject(new Playlist());
        }
    }

    @Test
    public void oldOrFutureTimestampsAreStale() throws IOException {
        // One day is 86,400,000 ms.
        long day = 24 * 60 * 60 * 1000;
        // One day and one minute old, just past the limit.
        writePlaylist("old", System.currentTimeMillis() - day - 60000);
        Intent load = Audioplayer_1618325301_4dcae3013b_PlaylistManager.createLoadIntent(host.app, "old");
        // without a max age the limit is one day
        load.removeExtra(Audioplayer_1618325301_4dcae3013b_PlaylistManager.EXTRA_MAX_AGE);
        host.start(load);
        assertEquals(LoadStatus.STALE, Audioplayer_1618325301_4dcae3013b_PlaylistManager.getStatus(host.app));

        // An hour ahead of now, which counts as stale even with a one-day max age.
        writePlaylist("future", System.currentTimeMillis() + 60 * 60 * 1000);
        host.start(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.createLoadIntent(host.app, "future")
                .putExtra(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.EXTRA_MAX_AGE, day));
        // The not-loaded broadcast carries the status as the enum's name.
        host.run();
        assertEquals(LoadStatus.STALE.name(), broadcasts.get(0).getStringExtra(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.EXTRA_STATUS));
        assertEquals(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, broadcasts.get(0).getAction());
    }

    @Test
    public void missingOrUnreadableFilesAreNotLoaded() throws IOException {
        // No file of that name was written, so the status is NOT_FOUND.
        host.start(Audioplayer_Service_PlaylistManager.createLoadIntent(host.app, "missing"));
        assertEquals(LoadStatus.NOT_FOUND, Audioplayer_Service_PlaylistManager.getStatus(host.app));

        try (OutputStream out = host.app.openFileOutput("garbled", 0)) {
            // Plain text in place of the timestamp and serialized Playlist makes the read fail,
            // giving ERROR_LOADING.
            out.write("not a playlist".getBytes());
        }
        host.start(Audioplayer_1618324168_b131d9fc11_PlaylistManager.createLoadIntent(host.app, "garbled"));
        assertEquals(LoadStatus.ERROR_LOADING, Audioplayer_1618324168_b131d9fc11_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void anEmptyFilenameIsAnError() {
        host.start(Audioplayer_1618326422_440719fe5d_PlaylistManager.createLoadIntent(host.app, ""));
        assertEquals(LoadStatus.ERROR_LOADING, Audioplayer_1618326422_440719fe5d_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void expandingWithNothingLoadedIsAnError() {
        // With no shared playlist and no resource extras, there is nothing to expand.
        Audioplayer_1618324784_5ce96d46b0_PlaylistManager.setSharedPlaylist(null);
        host.start(new Intent(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.ACTION_EXPAND, null, host.app, Audioplayer_1618324784_5ce96d46b0_PlaylistManager.class));
        host.run();
        assertEquals(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.BROADCAST_ERROR, broadcasts.get(0).getAction());
        assertEquals(LoadStatus.ERROR_EXPANDING, Audioplayer_1618324784_5ce96d46b0_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void aCancelStopsTheLoad() throws IOException {
        writePlaylist("saved", System.currentTimeMillis());
        // Host queues both intents before the worker looper runs, so the cancel is already in when
        // the load would be handled.
        host.start(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.createLoadIntent(host.app, "saved"),
                new Intent(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.ACTION_CANCEL, null, host.app, Audioplayer_1618324784_5ce96d46b0_PlaylistManager.class));
        host.run();
        // Only the error broadcast comes, with no loaded one.
        assertEquals(1, broadcasts.size());
        assertEquals(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.BROADCAST_ERROR, broadcasts.get(0).getAction());
        assertEquals(LoadStatus.CANCELLED_LOADING, Audioplayer_1618324784_5ce96d46b0_PlaylistManager.readStatus(host.app));

        // the cancelled manager stopped itself, so a new one takes the next load
        host.start(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.createLoadIntent(host.app, "saved"));
        host.run();
        // Index 1, because the list still holds the earlier error.
        assertEquals(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.BROADCAST_PLAYLIST_LOADED, broadcasts.get(1).getAction());
        assertEquals(LoadStatus.FRESH, Audioplayer_1618324784_5ce96d46b0_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void aCancelledExpanderBuildsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.cancel();
        // build returns null after cancel, even after one-element arrays are added.
        assertEquals(null, expander.addTracks(new String[] {"a"}, new String[] {"b"}, new String[] {"c"}, new String[] {"d"}).build());
    }
}
