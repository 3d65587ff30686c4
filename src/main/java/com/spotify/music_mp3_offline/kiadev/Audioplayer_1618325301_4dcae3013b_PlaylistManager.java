/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and keeps the shared current playlist in a static
 * field. Every status change goes through setStatus, which stores it in the field and in shared
 * preferences, so other components can poll it with getStatus and the isXxx helpers without
 * binding to the service. A cancel request is handled on the main thread in onStartCommand by
 * flagging the in-flight store or expander, which the worker checks after its step returns.
 * Expanding needs a current playlist, set by a successful load or by setCurrentPlaylist.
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

/**
 * onHandleIntent runs on one worker thread while onStartCommand and onDestroy run on the main
 * thread, so the fields read by both sides are volatile.
 */
public class Audioplayer_1618325301_4dcae3013b_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value written by setStatus; sendErrorBroadcast and the NOT_LOADED broadcast
	 * report it.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Replaced by each load and save, so a cancel always targets the most recent read or write.
	 */
	private volatile Playlist.PlaylistFile store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a cancel intent it stays true for this service instance, so a load or expand
	 * still queued behind the cancel reports cancellation.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so it is shared across service instances and outlives the service for as long as the
	 * process does.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1618325301_4dcae3013b_PlaylistManager() {
		super("Audioplayer_1618325301_4dcae3013b_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this LocalBroadcastManager, so only receivers in this process
		// get them.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A store that is being saved is never marked cancelled, here or in onStartCommand.
		if (status != LoadStatus.SAVING)
			if (store != null)
				if (store.isReading() || store.isWriting())
					store.state = Playlist.PlaylistFile.StorageState.CANCELLED;
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}
	
	// Cancellation is handled as soon as the intent arrives, before it is queued for onHandleIntent.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Only flags are set here; the worker stops when the store or expander sees its
			// cancelled state and returns.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null && status != LoadStatus.SAVING)
					store.state = Playlist.PlaylistFile.StorageState.CANCELLED;
				if (expander!= null)
					expander.cancel();
				stopSelf();
			}
		}
		// Every intent, the cancel intent included, is still passed on and queued; onHandleIntent
		// ignores a cancel.
		return super.onStartCommand(intent, flags, startId);
	}
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra a file older than one day is stale; createLoadIntent passes 0,
				// which turns the age check off.
				long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_FILE_AGE);
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxFileAge);
					// Note that loadPlaylist will set our status, depending on what happened.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancellation is checked after the load returns and replaces whatever
						// status loadPlaylist set.
						setStatus(LoadStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent bcastIntent = new Intent();
								bcastIntent.setAction(BROADCAST_LOADED);
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Updated before the broadcast, so a receiver that calls
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = newPlaylist;
								bcastIntent.putExtra(EXTRA_FILENAME, filename);
								bcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcaster.sendBroadcast(bcastIntent);
							}
						} else {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_NOT_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, for example STALE
							// when the file was older than the limit or NOT_FOUND when it was
							// missing.
							bcastIntent.putExtra(EXTRA_STATUS, status.name());
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(bcastIntent);
						}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(LoadStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else
				if (ACTION_EXPAND.equals(action)) {
					setStatus(LoadStatus.EXPANDING);
					// A local copy, so a setCurrentPlaylist call during the expansion does not
					// change the playlist being expanded.
					Playlist old = currentPlaylist;
					if (old != null) {
						Playlist newPlaylist = null;
						String oldPlaylistId = old.id;
						// A missing extra gives id 0, and Resources.getStringArray throws
						// Resources.NotFoundException for an id that does not exist, so all four
						// ids are needed.
						int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// A null filename passes this check, but savePlaylist then rejects it and
						// sends an ERROR_SAVING broadcast.
						boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST, false);
						if (cancelled) {
							setStatus(LoadStatus.CANCELLED_EXPANDING);
							sendErrorBroadcast(null, old.id);
						} else {
							if (old != null) {
								Resources resources = getResources();
								if (resources != null) {
									// Kept in the field so a cancel arriving during addTracks can
									// reach it.
									expander = new Playlist.PlaylistExpander(old.id, old.name);
									if (expander != null) {
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);
										// The expanded playlist keeps the old playlist's
										// directories, so existing file paths stay valid.
										expander.rootDir = old.rootDir;
										expander.mediaDir = old.mediaDir;
										expander.sourceDir = old.sourceDir;
										expander.imageDir = old.imageDir;
										newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
									} 
								}
							}
						}
						// A cancel during addTracks is reported with the old playlist's id, and
						// the current playlist is left as it was.
						if ((expander != null) && expander.isCancelled()) {
							setStatus(LoadStatus.CANCELLED_EXPANDING);
							sendErrorBroadcast(null, oldPlaylistId);
						} else
							if (newPlaylist != null) {
								// Let the service know which playlist has been expanded.
								setStatus(LoadStatus.EXPANDED);
								// AudioService is given the expanded playlist.
								AudioService.onPlaylistExpanded(newPlaylist);
								if (newPlaylist != null) {
									Intent bcastIntent = new Intent();
									bcastIntent.setAction(BROADCAST_EXPANDED);
									bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The expanded playlist replaces the old one only on success.
									currentPlaylist = newPlaylist;
									bcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
									broadcaster.sendBroadcast(bcastIntent);
								}
								// The save runs after the EXPANDED broadcast, so the stored status
								// then moves on to SAVED or ERROR_SAVING.
								if (savePlaylist)
									savePlaylist(newPlaylist, filename);
							} else {
								setStatus(LoadStatus.ERROR_EXPANDING);
								sendErrorBroadcast(null, oldPlaylistId);
							}
					} else {
						// No current playlist exists yet; a load or setCurrentPlaylist must come
						// first.
						setStatus(LoadStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, null);
					}
				} else
					if (ACTION_SAVE.equals(action)) {
						setStatus(LoadStatus.SAVING);
						// A null current playlist or a missing filename ends in ERROR_SAVING.
						savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
					} else
						if (ACTION_CANCEL.equals(action)) {
							// Nothing to do here; onStartCommand has already handled the cancellation.
					}
		}
		
	}
	
    private Playlist loadPlaylist(String filename, long maxFileAge) {
		Playlist result = null;
		// Assigned to the field before reading so that onStartCommand and onDestroy can mark this
		// read as cancelled.
		store = new Playlist.PlaylistFile();
		if (store != null) {
			try {
				// Check to see if the data file is too old to use.
				long now = System.currentTimeMillis();
				// The read may stop early when the main thread sets the state to CANCELLED, so
				// cancelled and failed states are checked before the data is used.
				store.read(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					boolean ignoreOldFile = false;
					// A limit of 0 or below turns the staleness check off.
					if (maxFileAge > 0) {
						long age = now - store.timestamp;
						// A negative age (timestamp after now) also counts as stale. Example:
						// with a 86,400,000 ms limit and a file written 25 hours ago, age is
						// 90,000,000 ms, so the file is treated as stale and no playlist is built.
						if (age < 0L || age > maxFileAge)
							ignoreOldFile = true;
					}
					if (ignoreOldFile)
						setStatus(LoadStatus.STALE);
					else {
						result = store.toPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (store.hasFailed())
					setStatus(LoadStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// A missing file gives NOT_FOUND, which the caller reports in a NOT_LOADED
				// broadcast.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		// Null when the file was stale, missing, unreadable or cancelled; status tells which.
		return result;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			// The status is SAVING before this store is assigned, so a cancel arriving during the
			// write leaves it alone.
			store = new Playlist.PlaylistFile(p);
			if (store == null)
				return;
			try {
				store.write(this, filename);
				setStatus(LoadStatus.SAVED);
				sendSavedBroadcast(filename);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException from the write.
		setStatus(LoadStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

    /**
     * Each status change is both held in memory and stored, so getStatus sees it from outside the
     * service.
     */
    private void setStatus(LoadStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
    }
	
	private void writeStatus(String key, LoadStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new value is stored before setStatus
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a LoadStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static LoadStatus getStatus(ContextWrapper c) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS))
				status = LoadStatus.valueOf(settings.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == LoadStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		LoadStatus current = getStatus(c);
		return current == LoadStatus.LOADING || current == LoadStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		LoadStatus current = getStatus(c);
		return current == LoadStatus.SAVING || current == LoadStatus.EXPANDING;
	}

    /**
     * A max age of 0 makes the load accept a playlist file of any age.
     */
    static Intent createLoadIntent(Context c, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, c, Audioplayer_1618325301_4dcae3013b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_SAVED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(bcastIntent);
	}
    
	
	/**
	 * The current status is sent along so receivers can tell which operation failed; filename and
	 * id are added only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String id) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcaster.sendBroadcast(bcastIntent);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 fits in an int before it is widened to long.
	 */
	private final static long DEFAULT_MAX_FILE_AGE = 24 * 60 * 60 * 1000; // One day, in milliseconds.
	private static final String ACTION_PREFIX = "com.spotify.music_mp3_offline.kiadev.Audioplayer_1618325301_4dcae3013b.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
    static final String EXTRA_FILENAME = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_PLAYLIST = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Cuts the prefix at its last dot, which is its trailing dot, so the name is the prefix
	 * without that final dot.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf("."));
	private static final String PREF_STATUS = "STATUS";
}
