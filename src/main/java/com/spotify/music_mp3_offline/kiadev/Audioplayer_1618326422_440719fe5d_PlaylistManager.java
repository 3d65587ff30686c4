/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while a CANCEL request is handled at once on the main thread in onStartCommand by flagging the
 * running storage or expander. A successful load or expand stores its playlist in the static
 * currentPlaylist, which a later EXPAND or SAVE reads, so those need a prior load or
 * setCurrentPlaylist call. Each step records its LoadStatus both in a field and in private shared
 * preferences, so other components can poll it through getStatus and the is… helpers. Results go
 * out as local broadcasts (loaded, not loaded, expanded, saved, error) carrying the filename,
 * playlist id or status name.
 */
package com.spotify.music_mp3_offline.kiadev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1618326422_440719fe5d_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread; change it only through setStatus so the stored copy stays in step.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save, so a cancel or onDestroy acts only on the file operation that
     * started last.
     */
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives the service instance, which stops itself once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist currentPlaylist_) {
        currentPlaylist = currentPlaylist_;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1618326422_440719fe5d_PlaylistManager() {
        super("Audioplayer_1618326422_440719fe5d_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running, while a read, or a write outside SAVING status, is
        // marked cancelled.
        if (status != LoadStatus.SAVING && storage != null &&
            (storage.isReading() || storage.isWriting())) {
            storage.state = Playlist.PlaylistFile.StorageState.CANCELLED;
        }
        if (expander != null &&
            (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // long job is still running; the CANCEL intent is still passed to super and queued, where
        // onHandleIntent matches no branch for it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.spotify.music_mp3_offline.kiadev.Audioplayer_1618326422_440719fe5d.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null && status != LoadStatus.SAVING) {
                    storage.state = Playlist.PlaylistFile.StorageState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Once the service stops, onDestroy cancels anything still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename = null;

            if ("com.spotify.music_mp3_offline.kiadev.Audioplayer_1618326422_440719fe5d.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(LoadStatus.LOADING);
                filename = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is missing; a value of zero or less
                // turns off the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra("com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // The error broadcast then carries ERROR_LOADING and no filename extra when the
                // name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                // loadPlaylist sets the status to STALE, FRESH, NOT_FOUND or ERROR_LOADING, or
                // leaves LOADING on a cancelled read.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading, so a playlist read completely before the cancel arrived
                // is still discarded.
                if (cancelled ||
                    (storage != null && storage.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                } else if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.spotify.music_mp3_offline.kiadev.Audioplayer_1618326422_440719fe5d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.spotify.music_mp3_offline.kiadev.Audioplayer_1618326422_440719fe5d.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast goes out, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            } else if ("com.spotify.music_mp3_offline.kiadev.Audioplayer_1618326422_440719fe5d.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Local copy of the static field, so the whole branch works on one playlist even
                // if the field is reassigned meanwhile.
                Playlist currentPlaylist = Audioplayer_1618326422_440719fe5d_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                if (currentPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    final String playlistId = currentPlaylist.id;
                    // Each missing resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that doesn't exist, so callers must
                    // supply all four arrays.
                    final int filesResId = intent.getIntExtra("com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, but savePlaylist then reports ERROR_SAVING
                    // instead of writing.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        // No return here: the error handling below runs as well
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                // The four arrays are handed to addTracks together in the order
                                // filenames, titles, descriptions, types.
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] typesStringArray = res.getStringArray(trackTypesResId);
                                // Copies the current playlist's metadata so the expanded playlist
                                // keeps it alongside the new tracks.
                                expander.description = currentPlaylist.description;
                                expander.artwork = currentPlaylist.artwork;
                                expander.category = currentPlaylist.category;
                                expander.author = currentPlaylist.author;
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, typesStringArray).build();
                            }
                        }
                    }
                    // Cancellation is tested first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist == null) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is told first; the static field is replaced and the
                        // broadcast sent afterwards.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.spotify.music_mp3_offline.kiadev.Audioplayer_1618326422_440719fe5d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist makes a later SAVE write the expanded
                            // version.
                            Audioplayer_1618326422_440719fe5d_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the expanded broadcast and overwrites EXPANDED with
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    }
                }
            } else if ("com.spotify.music_mp3_offline.kiadev.Audioplayer_1618326422_440719fe5d.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(LoadStatus.SAVING);
                filename = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.FILENAME");
                // Writes whatever playlist is current; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            }
        }
    }

    /**
     * Returns a playlist only when the read finished without cancel or failure and is young
     * enough. Example: maxAgeMillis 86400000 and a file written 90000000 ms ago gives STALE and
     * null; a timestamp in the future (negative age) is also STALE; maxAgeMillis 0 accepts any
     * age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistFile();
        if (storage != null) {
            try {
                // The clock is read before reading the file, so the time the read takes doesn't
                // count toward the age.
                long currentTimeMillis = System.currentTimeMillis();
                storage.read(this, filename);
                // A cancelled read leaves the status at LOADING; the caller detects the cancel
                // itself.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long ageMillis = currentTimeMillis - storage.timestamp;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = storage.toPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Starts true so that an IOException falls through to the error path; SAVED is
            // broadcast only after write returns normally.
            boolean error = true;
            setStatus(LoadStatus.SAVING);
            // Replacing storage while status is SAVING keeps a CANCEL request from marking this
            // write cancelled.
            storage = new Playlist.PlaylistFile(playlist);
            if (storage == null) return;
            try {
                storage.write(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastSaved(filename);
                error = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (error) {
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the shared preferences together, so the broadcast status and getStatus
     * agree.
     */
    private void setStatus(LoadStatus status_) {
        status = status_;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, LoadStatus value) {

        SharedPreferences settings = getSharedPreferences(
            "com.spotify.music_mp3_offline.kiadev.Audioplayer_1618326422_440719fe5d.PlaylistManager", MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the worker moves to
                // its next step.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; saveStatus stores only enum names, which
     * valueOf maps back.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
            "com.spotify.music_mp3_offline.kiadev.Audioplayer_1618326422_440719fe5d.PlaylistManager", MODE_PRIVATE);

        if (settings != null &&
            settings.contains("STATUS")) {
            result = LoadStatus.valueOf(
                settings.getString("STATUS",
                    LoadStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * Reads the stored status, so it reflects the last setStatus call of any service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Shared by action and broadcast names only; extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.spotify.music_mp3_offline.kiadev.Audioplayer_1618326422_440719fe5d.PlaylistManager.";
    }

    /**
     * Builds an explicit intent that names this service class, so it reaches this service without
     * an intent filter.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.spotify.music_mp3_offline.kiadev.Audioplayer_1618326422_440719fe5d.PlaylistManager.action.LOAD", null, context,
            Audioplayer_1618326422_440719fe5d_PlaylistManager.class);
        intent.putExtra("com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.FILENAME", filename);
        // Pass in maxAgeMillis = 0 to always attempt loading stored playlist.
        intent.putExtra("com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.spotify.music_mp3_offline.kiadev.Audioplayer_1618326422_440719fe5d.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries the status field's current value, so callers must call setStatus before this; null
     * filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.spotify.music_mp3_offline.kiadev.Audioplayer_1618326422_440719fe5d.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
