/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and keeps the last loaded or expanded playlist in a static field shared across the
 * package. Each request moves a status through setStatus, which stores it in a volatile field and
 * in private shared preferences, so static helpers such as getStatus can read it from any
 * component. Results go out as local broadcasts: loaded, not loaded, expanded, saved, or an error
 * carrying the status name. A cancel intent is handled in onStartCommand on the main thread before
 * queueing, so it can flag the in-flight file task or expander while the worker is busy.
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

public class Audioplayer_Service_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance while the process lives; it is written on a
	 * successful load or expand and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	// these are volatile because they will be accessed from the main thread when cancelling
	private volatile Playlist.PlaylistFile fileTask;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Starts as UNKNOWN for each instance; cancel handling and onDestroy compare it with SAVING so
	 * a write in progress is left to finish.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Only ever set to true, by the cancel action on the main thread; the worker checks it after a
	 * load and before an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Null until onCreate runs, and every broadcast method depends on it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audioplayer_Service_PlaylistManager()
	{
		super("Audioplayer_1618325701_059e807128_PlaylistManager");
	}

	/**
	 * Seeds the cache that the expand and save actions read, for callers that already hold a
	 * playlist without loading one.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Fetched here rather than in the constructor because the service context is attached only
		// after construction.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Only a file task that is reading or writing is flagged, while a pending or running expander
	 * is cancelled whatever the status.
	 */
	@Override
	public void onDestroy()
	{
		// don't interrupt a save that is in progress
		if (status != LoadStatus.SAVING)
		{
			if (fileTask != null)
			{
				if (fileTask.isReading() || fileTask.isWriting())
					fileTask.state = Playlist.PlaylistFile.StorageState.CANCELLED;
			}
		}
		// don't want to start expanding again if we're bailing anyway
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread for every start request, ahead of the worker queue, which is what
	 * lets a cancel reach work already running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				// A save is never interrupted, matching onDestroy.
				if (fileTask != null && status != LoadStatus.SAVING)
					fileTask.state = Playlist.PlaylistFile.StorageState.CANCELLED;
				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		// The cancel intent is still handed to super, and onHandleIntent matches none of its
		// branches.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			Playlist playlist = null;
			String filename;
			int allFilesResId;
			int allTitlesResId;
			int allDescriptionsResId;
			int allTrackTypesResId;

			if (ACTION_LOAD.equals(action))
			{
				setStatus(LoadStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day, 86400 × 1000 = 86,400,000 ms; createLoadIntent passes 0,
				// which loadPlaylist treats as no age limit.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400L * 1000L);

				// A null or empty filename fails at once with ERROR_LOADING and no file access.
				if (filename == null || "".equals(filename))
				{
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Cancellation is checked only after loadPlaylist returns, so a cancel during
					// the read still yields CANCELLED_LOADING instead of a result.
					if (cancelled
					|| (fileTask != null && fileTask.isCancelled())
					|| (expander != null && expander.isCancelled()))
					{
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else
					{

						if (playlist != null)
						{
							if (playlist != null)
							{
								// Broadcast the loaded playlist
								Intent broadcast = new Intent();
								broadcast.setAction(BCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// update the cached value
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							return;
						}
						else
						{
							// The status name set by loadPlaylist, such as STALE or NOT_FOUND,
							// tells receivers why no playlist came back.
							Intent broadcast = new Intent();
							broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
							return;
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				String originalPlaylistID;

				setStatus(LoadStatus.EXPANDING);
				// Expanding works on the cached playlist, so a load or setCurrentPlaylist must
				// come first.
				playlist = currentPlaylist;

				if (playlist != null)
				{
					originalPlaylistID = playlist.id;
				}
				else
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				boolean saveAfterExpanding;

				// All four array resource ids must be supplied; the 0 default names no resource,
				// and getStringArray throws for an id that does not exist.
				allFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				allTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				allDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				allTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set savePlaylist later
				// rejects it and broadcasts ERROR_SAVING.
				saveAfterExpanding =  (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled)
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistID);
					playlist = null;
				}
				else
				{
					if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							String[] allFiles;
							String[] allTitles;
							String[] allDescriptions;
							String[] allTrackTypes;

							// Kept in a field so cancel handling and onDestroy on the main thread
							// can reach it while it builds.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								allFiles = res.getStringArray(allFilesResId);
								allTitles = res.getStringArray(allTitlesResId);
								allDescriptions = res.getStringArray(allDescriptionsResId);
								allTrackTypes = res.getStringArray(allTrackTypesResId);
								// Playback position, track index and modes are copied so the
								// expanded playlist resumes where the cached one stood.
								expander.trackIndex = playlist.trackIndex;
								expander.repeatMode = playlist.repeatMode;
								expander.trackPosition = playlist.trackPosition;
								expander.shuffleMode = playlist.shuffleMode;
								playlist = expander.addTracks(allFiles, allTitles, allDescriptions, allTrackTypes).build();
							}
							else
								playlist = null;
						}
						else
							playlist = null;
					}
					else
						playlist = null;
				}

				// Catches a cancel that arrived while addTracks or build was running.
				if (expander != null && expander.isCancelled())
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistID);
					return;
				}
				else
				{
					if (playlist != null)
					{
						setStatus(LoadStatus.EXPANDED);

						// Receives the expanded playlist, before the cache is replaced by it.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							// Broadcast the expanded playlist
							Intent broadcast = new Intent();
							broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// update the cached value
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Saving happens after the expanded broadcast, so receivers see EXPANDED
						// first, then SAVED or an error.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistID);
					}
					return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves the cached playlist; savePlaylist reports ERROR_SAVING if the cache is
				// null or the filename is missing.
				setStatus(LoadStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Returns a playlist only when the read succeeds and the file is young enough; otherwise it
	 * returns null with status set to the reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		fileTask = new Playlist.PlaylistFile();

		if (fileTask != null)
		{
			try
			{
				// Taken before the read, so time spent reading does not count toward the file's
				// age.
				long currentTime = System.currentTimeMillis();

				fileTask.read(this, filename);

				// A cancel without failure leaves status at LOADING; onHandleIntent detects it
				// through isCancelled.
				if (fileTask.isCancelled()
				|| fileTask.hasFailed())
				{
					// cancelled or failed while reading
					if (fileTask.hasFailed())
						setStatus(LoadStatus.ERROR_LOADING);
				}
				else
				{
					long ageMilliseconds = currentTime - fileTask.timestamp;

 					// Example: max age 86,400,000 and a file written one hour ago gives age
 					// 3,600,000, which is fresh. A negative age, a timestamp ahead of the clock,
 					// is stale unless the limit is 0 or less.
 					if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds))
					{
						playlist = fileTask.toPlaylist(this);
						setStatus(LoadStatus.FRESH);

						// Notified before onHandleIntent broadcasts the result and replaces the
						// cache.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(LoadStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Success returns early; every other path, including a null playlist, an empty filename or a
	 * write exception, falls through to the shared error tail.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(LoadStatus.SAVING);
			fileTask = new Playlist.PlaylistFile(playlist);
			if (fileTask != null)
			{
				try
				{
					fileTask.write(this, filename);
					setStatus(LoadStatus.SAVED);
					broadcastSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field serves this instance's cancel checks; the preference lets other components query
	 * the status through getStatus.
	 */
	private void setStatus(LoadStatus status)
	{
		this.status = status;
		putPreference(PREF_STATUS, status);
	}

	private void putPreference(String name, LoadStatus value)
	{
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();

			if (spe != null)
			{
				spe.putString(name, value.name());
				// commit writes synchronously, so the status is stored before the worker moves on.
				spe.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws if the stored string names no
	 * LoadStatus constant.
	 */
	static LoadStatus getStatus(ContextWrapper context)
	{
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sp != null)
		{
			if (sp.contains(PREF_STATUS))
				status = LoadStatus.valueOf(sp.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == LoadStatus.EXPANDING);
	}

	/**
	 * The status keeps its last value after a request ends, such as FRESH or SAVED, so these
	 * helpers turn false once work finishes.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		LoadStatus status = getStatus(context);

		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		LoadStatus status = getStatus(context);

		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_Service_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The status name lets receivers tell a cancel from a failure; filename and playlist id are
	 * added only when known.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(broadcast);
	}

	private static final String PREFS_NAME = "com.spotify.music_mp3_offline.exampleapp.Audioplayer_1618325701_059e807128.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_PREFIX = "com.spotify.music_mp3_offline.exampleapp.Audioplayer_1618325701_059e807128.PlaylistManager.";

	/**
	 * The broadcast actions are private, so receivers rebuild them from this prefix plus the
	 * broadcast suffixes below.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Extras use their own prefix, not ACTION_PREFIX, so readers must use these exact keys.
	 */
	private static final String EXTRA_PREFIX = "com.spotify.music_mp3_offline.exampleapp.PlaylistManager.extra.";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
}
