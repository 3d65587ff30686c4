/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the active playlist in a static field that other classes read and replace through
 * getCurrentPlaylist and setCurrentPlaylist. A load reads a playlist file, rejects it as stale
 * when its timestamp falls outside the allowed age, and publishes the result. An expand rebuilds
 * the current playlist from four string-array resources and can then save it, and a save writes
 * the current playlist to a named file. Each step records a LoadStatus both in a volatile field
 * and in private SharedPreferences, so the static readStatus helpers can report progress to any
 * context. Outcomes go out as local broadcasts carrying the filename, playlist id or status name,
 * while a cancel intent is acted on in onStartCommand on the main thread and flags the file and
 * expander in flight.
 */
package com.spotify.music_mp3_offline.kiadev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1618324168_b131d9fc11_PlaylistManager extends IntentService {
    /**
     * All action and broadcast names are built on this prefix, and it is also the
     * SharedPreferences file name used by persistStatus and readStatus.
     */
    private final static String ACTION_PREFIX = "com.spotify.music_mp3_offline.kiadev.Audioplayer_1618324168_b131d9fc11.PlaylistManager.";
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private final static String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private final static String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private final static String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Extra keys use their own fixed prefix rather than ACTION_PREFIX, so senders and receivers
     * must use these constants exactly.
     */
    private final static String EXTRA_FILENAME = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_PLAYLIST_ID = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILE_RES_ID = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLE_RES_ID = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTION_RES_ID = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPE_RES_ID = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_STATUS = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.STATUS";

    /**
     * Shared by every instance and thread: replaced after a successful load or expand and by
     * setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read and change the file and expander on the
     * main thread while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Last value set by updateStatus; broadcasts copy its name, and while it is SAVING the cancel
     * paths leave the file state alone.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never reset in this class, so afterwards a load in the same
     * instance reports CANCELLED_LOADING and an expand stops before building.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1618324168_b131d9fc11_PlaylistManager() {
        // The name given here becomes the name of the IntentService worker thread.
        super("Audioplayer_1618324168_b131d9fc11_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist list) {
        currentPlaylist = list;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before any intent is handled, because every broadcast method sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // While saving, the file state is not touched, so the write continues; otherwise an active
        // read or write is marked CANCELLED.
        if (status != LoadStatus.SAVING) {
            if (playlistFile != null
                && (playlistFile.isReading() || playlistFile.isWriting())) {
                playlistFile.state = Playlist.PlaylistFile.StorageState.CANCELLED;
            }
        }
        // A pending or running expander is cancelled whatever the status is.
        if (playlistBuilder != null
            && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel is handled here on the main thread because onHandleIntent would only reach it
        // after the load, expand or save already running had finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                this.cancelled = true;
                if (this.playlistFile != null && this.status != LoadStatus.SAVING) {
                    this.playlistFile.state = Playlist.PlaylistFile.StorageState.CANCELLED;
                }
                if (this.playlistBuilder != null) {
                    this.playlistBuilder.cancel();
                }
                // Stopping the service also triggers onDestroy, which repeats the cancellation
                // checks.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on and queued for onHandleIntent, which
        // ignores cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // load saved playlist

                this.updateStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 × 60 × 60 × 1000 = 86,400,000 ms when the extra is missing;
                // createLoadIntent always sends 0, which turns the age check off.
                final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 24 * 60 * 60 * 1000);
                // A null or empty filename fails before any file is opened; broadcastError adds
                // the filename extra only when it is non-null, so an empty one is still sent.
                if ((filename == null) || ("".equals(filename))) {
                    this.updateStatus(LoadStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    final Playlist list = this.loadPlaylist(filename, max_age);
                    // Cancellation is tested before the result, so a cancelled load reports
                    // CANCELLED_LOADING even when a playlist was read.
                    if (this.cancelled
                        || (this.playlistFile != null
                            && this.playlistFile.isCancelled())
                        || (this.playlistBuilder != null
                            && this.playlistBuilder.isCancelled())) {
                        this.updateStatus(LoadStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (list == null) {
                        // Without a cancel, a null result means NOT_FOUND, STALE or ERROR_LOADING,
                        // and the status name in the extra tells receivers which.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        if (list != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist see the loaded list.
                            currentPlaylist = list;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // expand the current playlist and broadcast the results
                this.updateStatus(LoadStatus.EXPANDING);
                // Read once into a local so the whole expansion works on one playlist even if
                // setCurrentPlaylist replaces the shared field meanwhile.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;

                    // Each id defaults to 0 when its extra is missing; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLE_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTION_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPE_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING and an error broadcast.
                    final boolean saveWhenDone = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;
                    if (this.cancelled) {
                        this.updateStatus(LoadStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.id);
                    } else if (current != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The expander starts from the current id and name and gets its title,
                            // genre, description and artwork copied across, so the rebuilt
                            // playlist keeps them while addTracks receives the four resource
                            // arrays.
                            this.playlistBuilder = new Playlist.PlaylistExpander(current.id, current.name);
                            if (this.playlistBuilder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                this.playlistBuilder.title = current.title;
                                this.playlistBuilder.genre = current.genre;
                                this.playlistBuilder.description = current.description;
                                this.playlistBuilder.artwork = current.artwork;
                                newPlaylist = this.playlistBuilder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // The expander's own cancelled flag wins over a built playlist, so a cancel
                    // that arrives during build reports CANCELLED_EXPANDING.
                    if ((this.playlistBuilder != null)
                        && (this.playlistBuilder.isCancelled())) {
                        this.updateStatus(LoadStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        this.updateStatus(LoadStatus.EXPANDED);
                        // The listener gets the expanded playlist, called before currentPlaylist
                        // is replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers get EXPANDED
                        // first and a separate saved or error broadcast later.
                        if (saveWhenDone) {
                            this.savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Reached when resources are unavailable or build returned null.
                        this.updateStatus(LoadStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist the error carries neither filename nor playlist
                    // id.
                    this.updateStatus(LoadStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save current playlist
                this.updateStatus(LoadStatus.SAVING);
                // Saves whatever playlist is current when this intent is handled, not when it was
                // sent.
                this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing, cancel is handled by onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the read was neither cancelled nor failed and the file is not
     * stale; otherwise it returns null and leaves the reason in status. Example: with max_age
     * 86,400,000 and a file written 90,000,000 ms ago, age exceeds max_age and gives STALE; a
     * timestamp in the future gives a negative age, also STALE; max_age 0 skips the test.
     */
    private Playlist loadPlaylist(final String filename, final long max_age) {
        final long now = System.currentTimeMillis();
        Playlist newPlaylist = null;

        // Stored in the field before reading so a cancel can flag this file while it is being
        // read.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                playlistFile.read(this, filename);
                if (!playlistFile.isCancelled()
                    && !playlistFile.hasFailed()) {
                    final long age = (now - playlistFile.timestamp);
                    if ((max_age > 0)
                            && ((age < 0)
                                || (age > max_age))) {
                        this.updateStatus(LoadStatus.STALE);
                    } else {
                        newPlaylist = playlistFile.toPlaylist(this);
                        this.updateStatus(LoadStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (playlistFile.hasFailed()) {
                    this.updateStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                this.updateStatus(LoadStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                this.updateStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Writes the list to the file and broadcasts saved or error; a null list or a null or empty
     * filename fails at once with ERROR_SAVING.
     */
    private void savePlaylist(final Playlist list, final String filename) {
        if (list == null
            || filename == null
            || "".equals(filename)) {
            this.updateStatus(LoadStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        // SAVING is set before the write so the cancel paths leave this file alone while it is
        // written.
        this.updateStatus(LoadStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(list);
        if (playlistFile != null) {
            try {
                playlistFile.write(this, filename);
                this.updateStatus(LoadStatus.SAVED);
                this.broadcastSaved(filename);
            } catch (final IOException e) {
                e.printStackTrace();
                this.updateStatus(LoadStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * Each status change goes to both the field and preferences, so other components can poll it
     * through readStatus.
     */
    private void updateStatus(final LoadStatus newStatus) {
        this.status = newStatus;
        this.persistStatus("STATUS", newStatus);
    }

    private void persistStatus(final String key, final LoadStatus val) {
        final SharedPreferences settings = this.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored.
     */
    static LoadStatus readStatus(final ContextWrapper base) {
        LoadStatus status = LoadStatus.UNKNOWN;
        final SharedPreferences settings = base.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if ((settings != null)
                && settings.contains("STATUS")) {
            // valueOf throws if the stored text no longer matches a LoadStatus constant name.
            status = LoadStatus.valueOf(settings.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper base) {
        return readStatus(base) == LoadStatus.EXPANDING;
    }

    /**
     * True while a load or an expand is the last recorded step.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper base) {
        final LoadStatus status = readStatus(base);
        return (status == LoadStatus.LOADING)
            || (status == LoadStatus.EXPANDING);
    }

    /**
     * True while a save or an expand is the last recorded step.
     */
    static boolean isSavingOrExpanding(final ContextWrapper base) {
        final LoadStatus status = readStatus(base);
        return (status == LoadStatus.SAVING)
            || (status == LoadStatus.EXPANDING);
    }

    /**
     * Sends max age 0, which disables the staleness check in loadPlaylist, so any readable file
     * loads however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent newIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1618324168_b131d9fc11_PlaylistManager.class);
        newIntent.putExtra(EXTRA_FILENAME, filename);
        newIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return newIntent;
    }

    private void broadcastSaved(final String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The status name is always attached; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlist_id) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Exposes the prefix shared by the action names and the preferences file name.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
