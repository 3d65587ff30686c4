/*
 * The player screen drives the playlist manager service and the audio cache by intents and local
 * broadcasts, all handled on the main thread. onCreate registers playlistReceiver, then asks for
 * the saved playlist; NOT_LOADED makes it request an expand from resource arrays, and LOADED or
 * EXPANDED copies the shared playlist's tracks into the grid's list. A tapped row goes through
 * play to Downloader.fetch, whose FetchListener ends in handleDownloadResult, which starts
 * AudioService. Track info is kept in the info fields with infoReady marking them current; dialog
 * 3 is a progress dialog and dialog 2 shows infoText.
 */
package com.spotify.music_mp3_offline.kiadev;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen. It loads the playlist through the playlist manager, or expands a new one
 * from the resources and saves it, and shows its tracks in a grid. A tapped track is fetched
 * through the audio cache and played; Info shows the tags of the current track.
 */
public class Audioplayer_Main extends AppCompatActivity {
    /** The app file the playlist is saved in. */
    static final String PLAYLIST_FILE = "playlist";
    /** The column count the grid asks for; ColumnGridLayoutManager adapts it to the width. */
    static final int GRID_COLUMNS = 2;

    // The current track's info, shown in dialog 2.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /** Whether the info fields hold the current track's info. */
    boolean infoReady;
    /** Why the current fetch failed, shown when it ends without a file. */
    String errorMessage;

    /**
     * Empty until updateTrackInfo formats it; dialog 2 takes its message from it when created.
     */
    private String infoText = "";
    /**
     * Null until the first tap, and the Info button stays disabled until then, so showInfo never
     * sees it null.
     */
    private AudioItem currentItem;
    /** Static, so a new player screen sees that AudioService still plays. */
    private static boolean playing;
    /**
     * Filled in place, so the adapter keeps the same list object and only needs
     * notifyDataSetChanged.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private Downloader downloader;
    private ColumnGridLayoutManager layoutManager;
    private ProgressBar progress;
    private Button infoButton;
    private Button stopButton;

    /**
     * LocalBroadcastManager delivers on the main thread, so this receiver may touch views and the
     * adapter directly.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audioplayer_1618324784_5ce96d46b0_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // nothing saved yet: build the playlist from the resources, and save it
                Playlist playlist = new Playlist();
                playlist.id = PLAYLIST_FILE;
                // The new playlist becomes the shared one before the expand is sent; the EXPANDED
                // branch below reads it back through getSharedPlaylist.
                Audioplayer_1618324784_5ce96d46b0_PlaylistManager.setSharedPlaylist(playlist);
                // Asks for the expanded playlist to be saved under PLAYLIST_FILE, the same name
                // the load in onCreate reads.
                startService(new Intent(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.ACTION_EXPAND, null,
                        Audioplayer_Main.this, Audioplayer_1618324784_5ce96d46b0_PlaylistManager.class)
                        .putExtra(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                        .putExtra(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                        .putExtra(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                        .putExtra(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                        .putExtra(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                        .putExtra(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            } else if (Audioplayer_1618324784_5ce96d46b0_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                // Only the spinner is hidden; the track list keeps what it had, which on a first
                // launch is nothing.
                dismissProgress(Audioplayer_Main.this);
            } else {
                // loaded or expanded
                tracks.clear();
                // Reached for both LOADED and EXPANDED, since the filter admits only four actions
                // and two are handled above.
                tracks.addAll(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.getSharedPlaylist().tracks);
                adapter.notifyDataSetChanged();
                dismissProgress(Audioplayer_Main.this);
            }
        }
    };

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // simple_list_item_2 gives the two text views used in binding: text1 for the title,
            // text2 for the description.
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
            // The listener is set again on every bind so a recycled row plays the item it now
            // shows, not its earlier one.
            holder.itemView.setOnClickListener(view -> play(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer_main);
        // isConnected reads the stored context, so init comes before anything here can start a
        // fetch.
        ConnectivityChecker.init(this);
        progress = findViewById(R.id.progress);
        infoButton = findViewById(R.id.info);
        stopButton = findViewById(R.id.stop);
        RecyclerView grid = findViewById(R.id.grid);
        layoutManager = new ColumnGridLayoutManager(this, GRID_COLUMNS);
        grid.setLayoutManager(layoutManager);
        grid.setAdapter(adapter);
        infoButton.setOnClickListener(view -> showInfo());
        stopButton.setOnClickListener(view -> stop());
        // At start Info is disabled, as no track is chosen, and Stop is enabled only if the static
        // flag says a track still plays.
        refreshControls(this);

        IntentFilter filter = new IntentFilter(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request on the last line, so its result broadcast cannot be
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The Downloader binds the cache service; fetches asked for before the binding is done are
        // held and started once it connects.
        downloader = new Downloader(this);
        startService(Audioplayer_1618324784_5ce96d46b0_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    /**
     * Back from the settings screen, whose adaptive-grid switch may have changed: the columns are
     * recounted from the requested count, as when the grid is attached.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        layoutManager.onAttachedToWindow(findViewById(R.id.grid));
    }

    @Override
    protected void onDestroy() {
        // Both the receiver and the service binding are dropped here, so neither outlives the
        // screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        downloader.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu has a single entry, so any selection opens the settings.
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    private void play(AudioItem item) {
        currentItem = item;
        // Clearing both stops the previous track's info or error text from showing for this one.
        infoReady = false;
        errorMessage = null;
        // The spinner stays until handleDownloadResult, or the playlist receiver, hides it.
        progress.setVisibility(View.VISIBLE);
        refreshControls(this);
        downloader.fetch(item, new FetchListener(this, item));
    }

    private void stop() {
        // AudioService treats any non-PLAY intent as a stop.
        startService(new Intent(AudioService.ACTION_STOP, null, this, AudioService.class));
        playing = false;
        refreshControls(this);
    }

    /** Shows the current track's info, looked up in its cached file unless it is ready. */
    private void showInfo() {
        if (infoReady) {
            showDialog(2);
            return;
        }
        // The item is captured so the background read reports on the track tapped at this moment,
        // even if currentItem changes.
        final AudioItem item = currentItem;
        // Dialog 3 is removed by whichever of the three info handlers runs.
        showDialog(3);
        AudioCacheService cache = downloader.getCache();
        // With no bound cache or no cached file, the info comes from the item alone, synchronously
        // on this thread.
        if (cache == null || !cache.isCached(item.path)) {
            new ItemInfoRunnable(this, item).run();
            return;
        }
        final String path = cache.getFilePath(item.path);
        // The file is read off the main thread; both outcomes are posted back with runOnUiThread
        // because they touch dialogs and views.
        new Thread(() -> {
            try {
                TrackInfo info = TrackInfo.read(path);
                runOnUiThread(() -> new InfoLookupListener(this, item).onTrackInfo(info));
            } catch (IOException | RuntimeException e) {
                runOnUiThread(new InfoErrorRunnable(this));
            }
        }).start();
    }

    /** Plays the fetched file, or tells why the fetch gave none. */
    static void handleDownloadResult(Audioplayer_Main player, AudioItem item, DownloadResult result) {
        // The spinner is hidden whether or not a file came.
        dismissProgress(player);
        if (result.path != null) {
            // the info may now be read from the file
            player.infoReady = false;
            player.startService(new Intent(AudioService.ACTION_PLAY, null, player, AudioService.class)
                    .putExtra(AudioService.EXTRA_PATH, result.path));
            // Static, so a new screen created while AudioService plays still enables Stop.
            playing = true;
            refreshControls(player);
        } else if (player.errorMessage != null) {
            Toast.makeText(player, player.errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /** Puts the info fields into dialog 2. */
    static void updateTrackInfo(Audioplayer_Main player) {
        // The six fields fill the format string in this order; a null field would print as "null",
        // which is why the handlers set blanks.
        player.infoText = player.getString(R.string.track_info_text, player.infoTitle, player.infoArtist,
                player.infoAlbum, player.infoGenre, player.infoComment, player.infoDescription);
        // the next showDialog(2) creates the dialog from infoText
        player.removeDialog(2);
    }

    static void dismissProgress(Audioplayer_Main player) {
        player.progress.setVisibility(View.GONE);
    }

    static void refreshControls(Audioplayer_Main player) {
        // Info needs a chosen track; Stop needs something playing.
        player.infoButton.setEnabled(player.currentItem != null);
        player.stopButton.setEnabled(playing);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The message is fixed when the dialog is created, which is why updateTrackInfo
            // removes it so the next showDialog(2) rebuilds it.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        // Any other id is left to the base class.
        return super.onCreateDialog(id);
    }

    /**
     * Passes fetch results for the captured item on to the activity; errors only record their text.
     */
    static final class FetchListener
        implements Downloader.ResultListener
    {

        final Audioplayer_Main player;
        final AudioItem item;

        @Override
        public final void onResult(DownloadResult result)
        {
            // Called once per fetch, after onStatus when the fetch failed, on the main thread.
            Audioplayer_Main.handleDownloadResult(player, item, result);
        }

        @Override
        public final void onStatus(String message, int code)
        {
            // Only codes -3 and -1 keep the message; other codes are ignored.
            if (code == -3 || code == -1)
            {
                // Downloader calls onStatus before onResult, so the message is in place when
                // handleDownloadResult checks it.
                player.errorMessage = message;
            }
        }

        FetchListener(Audioplayer_Main audioplayerMain, AudioItem audioitem)
        {
            player = audioplayerMain;
            item = audioitem;
        }
    }

    static final class InfoLookupListener
        implements TrackInfoListener
    {

        final Audioplayer_Main player;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // Closes the progress dialog opened by showInfo.
            player.removeDialog(3);
            Audioplayer_Main.dismissProgress(player);
            player.infoTitle = item.title;
            // A null info leaves the tag fields blank rather than null.
            if (info != null)
            {
                player.infoArtist = info.artist;
                player.infoAlbum = info.album;
                player.infoGenre = info.genre;
            } else
            {
                player.infoArtist = "";
                player.infoAlbum = "";
                player.infoGenre = "";
            }
            // The comment is always cleared; the description comes from the item, not from the track
            // info.
            player.infoComment = "";
            player.infoDescription = item.description;
            Audioplayer_Main.updateTrackInfo(player);
            // Set after the text is built, so the next Info tap shows dialog 2 without reading the
            // file again.
            player.infoReady = true;
            Audioplayer_Main.refreshControls(player);
            player.showDialog(2);
        }

        InfoLookupListener(Audioplayer_Main audioplayerMain, AudioItem audioitem)
        {
            player = audioplayerMain;
            item = audioitem;
        }
    }

    static final class ItemInfoRunnable
        implements Runnable
    {

        final Audioplayer_Main player;
        final AudioItem item;

        @Override
        public final void run()
        {
            // Run directly by showInfo on the main thread, with only the item's own title and
            // description available.
            player.removeDialog(3);
            Audioplayer_Main.dismissProgress(player);
            player.infoTitle = item.title;
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
            player.infoComment = "";
            player.infoDescription = item.description;
            Audioplayer_Main.updateTrackInfo(player);
            player.infoReady = true;
            Audioplayer_Main.refreshControls(player);
            player.showDialog(2);
        }

        ItemInfoRunnable(Audioplayer_Main audioplayerMain, AudioItem audioitem)
        {
            player = audioplayerMain;
            item = audioitem;
        }
    }

    static final class InfoErrorRunnable
        implements Runnable
    {

        final Audioplayer_Main player;

        @Override
        public final void run()
        {
            // Closes dialog 3 and shows a long toast; no info dialog is opened.
            player.removeDialog(3);
            // infoReady stays false, so the next Info tap tries the lookup again.
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        InfoErrorRunnable(Audioplayer_Main audioplayerMain)
        {
            player = audioplayerMain;
        }
    }
}
