/*
 * Drives the whole app once and prints what a user would see, with Host running the service
 * starts, HTTP fetch and playback that the taps cause. Layout and drawing are done by hand at the
 * qualifiers' size in pixels, and native graphics mode makes the draw produce real pixels for the
 * PNG. Before asking for track info, it reads the WAV file's own tags and registers them with
 * Robolectric's MediaMetadataRetriever, which knows no tags unless told.
 */
package com.spotify.music_mp3_offline.kiadev;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app with Robolectric as the device and Host as the system: it launches the player,
 * lets the playlist load, prints the tracks and writes the screen to target/screen.png, then taps
 * the first track, lets it be fetched and played, and prints its info. The playlist's tracks must
 * be served on localhost:8000 (see README). Not a test: run it with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws IOException {
        Host host = new Host();
        Audioplayer_Main player = Robolectric.buildActivity(Audioplayer_Main.class).setup().get();
        // Runs the service starts that the launch asked for, so the grid has its tracks before
        // layout.
        host.run();
        View screen = player.getWindow().getDecorView();
        // At xhdpi (2 px per dp), 360 × 640 dp is 720 × 1280 px; measuring and laying out the
        // window creates the grid's rows, so the count printed below is of rows actually on
        // screen.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        RecyclerView grid = player.findViewById(R.id.grid);
        System.out.println("The screen shows " + grid.getChildCount() + " tracks:");
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  " + ((TextView) grid.getChildAt(i).findViewById(android.R.id.text1)).getText()
                    + " - " + ((TextView) grid.getChildAt(i).findViewById(android.R.id.text2)).getText());
        }
        // The bitmap has the same size as the layout, so the whole screen is drawn with nothing
        // cut off.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");

        // The run that follows performs the fetch and playback starts that this tap queued.
        grid.getChildAt(0).performClick();
        host.run();
        // The service keeps its MediaPlayer in a private field named player, which is read by
        // reflection to print the shadow's state.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(host.service(AudioService.class), "player");
        // The cache is keyed by the playlist's first file entry and returns the local path where
        // the download was stored.
        String path = host.service(AudioCacheService.class).getFilePath(player.getResources().getStringArray(R.array.playlist_files)[0]);
        System.out.println("Playing " + path + " (" + shadowOf(mediaPlayer).getState() + ")");

        // Tags are registered before Info is tapped, since the lookup reads them from the shadow
        // retriever.
        readTags(path);
        player.findViewById(R.id.info).performClick();
        // The info lookup ends on another thread, so the main looper runs until the dialog
        // appears, with a 10 s limit.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Info:\n" + shadowOf(info).getMessage());
    }

    /** The device's media framework: gives MediaMetadataRetriever the LIST/INFO tags of a WAV file. */
    private static void readTags(String path) throws IOException {
        // A RIFF file starts with 12 bytes (RIFF, the size and the form type), so the first chunk
        // is at offset 12. Every chunk is a 4-byte ID, a 4-byte little-endian size, and data
        // padded to an even length.
        byte[] data = Files.readAllBytes(Paths.get(path));
        ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // (size + 1) & ~1 rounds an odd size up, so a 5-byte chunk at offset 12 puts the next one
        // at 12 + 8 + 6 = 26. The bound leaves room for the ID, the size and the list type read
        // next.
        for (int chunk = 12; chunk + 12 <= data.length; chunk += 8 + ((bytes.getInt(chunk + 4) + 1) & ~1)) {
            // Only a LIST chunk whose list type is INFO holds tags; other chunks, such as the
            // audio data, are skipped.
            if (!"LISTINFO".equals(new String(data, chunk, 4, StandardCharsets.US_ASCII) + new String(data, chunk + 8, 4, StandardCharsets.US_ASCII))) {
                continue;
            }
            // end is the first byte after the LIST data, not counting its pad byte.
            int end = chunk + 8 + bytes.getInt(chunk + 4);
            // Subchunks begin after the 4-byte INFO type and use the same ID, size and padding
            // layout.
            for (int tag = chunk + 12; tag + 8 <= end; tag += 8 + ((bytes.getInt(tag + 4) + 1) & ~1)) {
                // NUL terminators and padding inside the value are removed so they do not show in
                // the info text.
                String value = new String(data, tag + 8, bytes.getInt(tag + 4), StandardCharsets.UTF_8).replace("\0", "");
                switch (new String(data, tag, 4, StandardCharsets.US_ASCII)) {
                    case "IART": ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, value); break;
                    case "IPRD": ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, value); break;
                    case "IGNR": ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, value); break;
                    // Other INFO tags are not given to the retriever.
                    default: break;
                }
            }
        }
    }
}
