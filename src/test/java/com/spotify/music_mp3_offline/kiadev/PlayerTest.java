/*
 * Tests tapping a track, its download and playback, and the track info dialog, with Host as the
 * system and a local HTTP server as the track source. Each test writes a two-track playlist in
 * which only the second track's path varies, launches the main screen on it, and lays out the grid
 * by hand so rows can be tapped. Outcomes are read from the cached file, the audio service's
 * MediaPlayer shadow, the latest toast, and the screen's managed dialogs.
 */
package com.spotify.music_mp3_offline.kiadev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The cached file must equal these bytes exactly; playback goes to the MediaPlayer shadow,
     * which Host sets up to accept any source.
     */
    private static final byte[] AUDIO = {'R', 'I', 'F', 'F', 1, 2, 3};
    private Host host;
    private HttpServer server;
    private String url;
    private Audioplayer_Main player;
    private RecyclerView grid;

    @Before
    public void setUp() throws IOException {
        host = new Host();
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        server = Host.serve(Map.of("/tone.wav", Host.answer("audio/wav", AUDIO)));
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Saves a playlist of another track then this one, launches the player and lays out its grid. */
    private void launch(String path) throws IOException {
        Playlist playlist = new Playlist();
        // The playlist is saved under the name the player loads, so the launch shows these two
        // tracks.
        playlist.id = Audioplayer_Main.PLAYLIST_FILE;
        // No handler serves /other.wav, so the server answers it with 404.
        playlist.tracks.add(new AudioItem(url + "/other.wav", "Other", "Not this one", "audio/wav"));
        playlist.tracks.add(new AudioItem(url + path, "Tone", "A test tone", "audio/wav"));
        new Playlist.PlaylistFile(playlist).write(host.app, Audioplayer_Main.PLAYLIST_FILE);
        player = Robolectric.buildActivity(Audioplayer_Main.class).setup().get();
        host.run();
        grid = player.findViewById(R.id.grid);
        // Laying out at 720 × 1200 px makes the grid create row views, which performClick needs.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 1200);
    }

    private void tapTone() {
        // Row 1 is the Tone track, the second in the playlist.
        grid.getChildAt(1).performClick();
        host.run();
    }

    /** Taps Info and waits for the lookup to end, when dialog 3 (progress) is removed. */
    private void info() {
        player.findViewById(R.id.info).performClick();
        // Waiting for dialog 3 to go, rather than for dialog 2 to show, also covers failed lookups
        // that never show an info dialog.
        Host.waitFor(() -> shadowOf(player).getDialogById(3) == null);
    }

    /** The message of dialog 2, which must be showing. */
    private String infoDialog() {
        AlertDialog dialog = (AlertDialog) shadowOf(player).getDialogById(2);
        // Fails the test if the dialog was created but is no longer showing.
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private static void assertLongToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void playsTheTappedTrackFetchedFromTheServerAndShowsItsTags() throws IOException {
        launch("/tone.wav");
        // Both rows fit in 1200 px, so both views exist.
        assertEquals(2, grid.getChildCount());
        assertEquals("Tone", ((TextView) grid.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("A test tone", ((TextView) grid.getChildAt(1).findViewById(android.R.id.text2)).getText().toString());

        tapTone();
        String path = host.service(AudioCacheService.class).getFilePath(url + "/tone.wav");
        // The cached file holds exactly the served bytes.
        assertArrayEquals(AUDIO, Files.readAllBytes(Paths.get(path)));
        MediaPlayer media = ReflectionHelpers.getField(host.service(AudioService.class), "player");
        // The player is given the cached file, not the URL.
        assertEquals(DataSource.toDataSource(path), shadowOf(media).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(media).getState());

        // The shadow retriever returns only metadata registered for this path, so the three tags
        // are added before Info.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Drone");
        info();
        // The message lists the title, artist, album, genre and an empty comment, then a blank
        // line and the description.
        assertEquals("Title: Tone\nArtist: The Band\nAlbum: First\nGenre: Drone\nComment: \n\nA test tone", infoDialog());
        // a new player screen sees the track still playing
        assertTrue(Robolectric.buildActivity(Audioplayer_Main.class).setup().get().findViewById(R.id.stop).isEnabled());

        // OK, then Info on another track shows that track
        ((AlertDialog) shadowOf(player).getDialogById(2)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The other track's download gets a 404, yet its playlist title and description still fill
        // the dialog, with empty tags.
        grid.getChildAt(0).performClick();
        host.run();
        info();
        assertEquals("Title: Other\nArtist: \nAlbum: \nGenre: \nComment: \n\nNot this one", infoDialog());
    }

    @Test
    public void failedDownloadIsToldAndInfoShowsTheItemAlone() throws IOException {
        launch("/missing.wav"); // the server answers 404
        tapTone();
        // A failed download is reported in a long toast.
        assertLongToast(host.app.getString(R.string.download_failed));

        info();
        // With no file, no tags are found, and only the playlist fields are shown.
        assertEquals("Title: Tone\nArtist: \nAlbum: \nGenre: \nComment: \n\nA test tone", infoDialog());
    }

    @Test
    public void refusedFetchIsToldAsNoConnection() throws IOException {
        launch("/tone.wav");
        // Removing the active network only after the launch lets the playlist load first, so only
        // the track fetch sees no connection.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapTone();
        assertLongToast(host.app.getString(R.string.no_connection));
    }

    @Test
    public void failedTagLookupIsToldWithoutDialog() throws IOException {
        launch("/tone.wav");
        tapTone();
        String path = host.service(AudioCacheService.class).getFilePath(url + "/tone.wav");
        // Makes the retriever throw when given the cached file, as an unreadable file would.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        info();
        assertLongToast(host.app.getString(R.string.unable_to_get_track_info));
        // Dialog 2 was never created, not merely hidden.
        assertNull(shadowOf(player).getDialogById(2));
    }
}
