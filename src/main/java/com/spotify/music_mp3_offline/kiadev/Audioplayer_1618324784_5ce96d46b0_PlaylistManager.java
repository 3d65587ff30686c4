/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a saved playlist
 * file and checking its age, expanding the shared playlist with tracks taken from string-array
 * resources, and saving a playlist to a file. Each job moves the status through LoadStatus values,
 * and setStatus writes every value to SharedPreferences so other components can poll it with
 * readStatus and the helpers built on it. Results go out as local broadcasts. The static
 * sharedPlaylist hands playlists between callers and jobs: SAVE and EXPAND read it, and the loaded
 * and expanded broadcasts replace it before sending. CANCEL is acted on in onStartCommand, on the
 * main thread, so it can reach a job already running.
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

public class Audioplayer_1618324784_5ce96d46b0_PlaylistManager extends IntentService {


	// Properties.
	
	private volatile LoadStatus status;
	/**
	 * Created by an EXPAND job on the worker thread and read from the main thread by
	 * onStartCommand and onDestroy to cancel it, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the file reader or writer of the latest load or save job; it is cancelled from the
	 * main thread by setting its state field to CANCELLED.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	/**
	 * Set by a CANCEL intent on the main thread and never cleared, so once set, every later load
	 * or expand job in this service instance reports itself cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE jobs find their playlist only
	 * here, and callers read results back through getSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Assigned in onCreate; every broadcast method depends on it, so none may run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	
	// Constructor.
	
	public Audioplayer_1618324784_5ce96d46b0_PlaylistManager()
	{
	    // The string names the worker thread that IntentService creates.
	    super("Audioplayer_1618324784_5ce96d46b0_PlaylistManager");
		status = LoadStatus.UNKNOWN;
	}

	/**
	 * Callers set this before sending an EXPAND or SAVE intent, since those jobs read nothing else
	 * to find their playlist.
	 */
	static void setSharedPlaylist (Playlist pl)
	{
		sharedPlaylist = pl;
	}
	
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	
	// Lifecycle events.
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	/**
	 * Runs when the service stops; it stops any read or write still in progress unless a save is
	 * under way, and cancels a pending or running expansion.
	 */
	@Override
	public void onDestroy()
	{		
		if (status != LoadStatus.SAVING)
		{
			if (playlistStore != null)
			{
				if (playlistStore.isReading() || playlistStore.isWriting())
				{
					playlistStore.state = Playlist.PlaylistFile.StorageState.CANCELLED;
				}
			}
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}

		super.onDestroy();
	}

	
	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL reach the job
	 * onHandleIntent is running now instead of waiting behind it; every intent, CANCEL included,
	 * is still passed to super and queued.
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
				
				// As in onDestroy, a save in progress is left to finish.
				if (playlistStore != null && status != LoadStatus.SAVING)
				{
					playlistStore.state = Playlist.PlaylistFile.StorageState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which repeats the cancellation for
				// anything still running.
				stopSelf();
			}
		}
		
		
		return super.onStartCommand(intent, flags, startId); 

    }
	

	@Override
	protected void onHandleIntent (Intent intent)
	{	
		if (intent != null)
		{
			Playlist playlist = null;
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(LoadStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
				// createLoadIntent sends 0, which turns the age check off in loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);

				// A null or empty filename ends the job at once with ERROR_LOADING; the error
				// broadcast carries the filename extra only when it was empty rather than null.
				if (filename != null && ! "".equals(filename))
					playlist = loadPlaylist(filename, maxAge);
				else
					// Problem: no filename was specified.
				{
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation is checked after the read and wins over a result, so a playlist
				// read before a CANCEL arrived is not broadcast and CANCELLED_LOADING is sent
				// instead.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled()))
					// The load task was cancelled.
				{
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					// Good news, we got a playlist -- broadcast notification.
					if (playlist != null)
						sendPlaylistLoadedBroadcast(filename, playlist);
				}
				else
				{
					// Reached when loadPlaylist returned null without a cancellation; the
					// broadcast carries the status loadPlaylist left, for example STALE when the
					// file was older than maxAge.
					sendPlaylistNotLoadedBroadcast(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(LoadStatus.EXPANDING);
				// Read from the static once, so a setSharedPlaylist call during the job does not
				// change which playlist is expanded.
				Playlist originalPlaylist = sharedPlaylist;

				if (originalPlaylist == null)
					// Problem: there is no playlist to expand.
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Kept so error broadcasts still name the original playlist after expander and
				// playlist change.
				String originalPlaylistId = originalPlaylist.id;
				
				// All four resource ids default to 0 and each is read with getStringArray below,
				// so callers must supply every one.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both a non-empty filename and the SAVE_AFTER_EXPANDING flag; a null
				// filename passes this test, but savePlaylist then turns it into ERROR_SAVING.
				boolean save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Resources resources;

				if (cancelled)
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);					
				}
				else if (originalPlaylist == null || (resources = getResources()) == null || (expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.source)) == null)
					playlist = null;
				else
				{
					String[] fileUrls = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);

					// The new expander takes the original playlist's converter, license settings
					// and name so the built playlist carries them too.
					expander.arrayConverter = originalPlaylist.arrayConverter;					
					expander.licenseDir = originalPlaylist.licenseDir;
					expander.licenseKey = originalPlaylist.licenseKey;
					expander.playlistName = originalPlaylist.playlistName;

					playlist = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
				}

				// A cancel that reached the expander while it was building is reported here even
				// when a playlist came back.
				if (expander != null && expander.isCancelled())
					// Playlist expansion was cancelled.
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				else if (playlist != null)
					// Good news, we got a playlist -- broadcast notification.
				{
					setStatus(LoadStatus.EXPANDED);						
					// Called with the expanded playlist, before the broadcast below replaces
					// sharedPlaylist with it.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null)
						sendPlaylistExpandedBroadcast(playlist);

					// If we're supposed to save the expanded playlist, then do so.
					if (save)
						savePlaylist(playlist, filename);
				}
				else
				// Problem expanding the playlist.
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// A SAVE job has no cancellation check of its own; the SAVING status set here is
				// what makes onStartCommand and onDestroy leave its store alone.
				setStatus(LoadStatus.SAVING);

				// Save the playlist held in the shared static.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has set sharedPlaylist, playlist is null and savePlaylist reports
				// ERROR_SAVING.
				playlist = sharedPlaylist;

				savePlaylist(playlist, filename);
			}
			else
			{
				if (ACTION_CANCEL.equals(action))
				{
					// Handled in onStartCommand.
				}
			}
		}
	}

	
	// Loading and saving.

	private Playlist loadPlaylist (String filename, long maxAge)
	{
		// Returns a playlist only when the file was read without cancellation or failure and is
		// fresh enough; every other path returns null, with the status telling why.
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistFile();

		if (playlistStore != null)
		{
			// FileNotFoundException is caught before IOException, its superclass, so a missing
			// file yields NOT_FOUND rather than ERROR_LOADING.
			try
			{
				// The time is taken before reading, so time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();

				// Read the playlist file from local storage.
				playlistStore.read(this, filename);

				// A cancelled read sets no status here; onHandleIntent sees the cancellation and
				// sets CANCELLED_LOADING.
				if (! playlistStore.isCancelled() && ! playlistStore.hasFailed())
					// The playlist was read.
				{
					// Check if it is too old for us to use.
					long age = now - playlistStore.timestamp;

					// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give age
					// 90,000,000 > maxAge, so STALE; a timestamp in the future gives a negative
					// age and is also STALE; maxAge 0 skips the test.
					if (maxAge > 0 && (age < 0 || age > maxAge))
						setStatus(LoadStatus.STALE);
					else
					{
						playlist = playlistStore.toPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for
						// cancellation, so it hears of the playlist even if the load is then
						// reported cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
				}				
				else if (playlistStore.hasFailed())
					setStatus(LoadStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// The playlist file is not in local storage.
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
     * Every outcome ends in one broadcast: SAVED with the saved broadcast on success, otherwise
     * ERROR_SAVING with an error broadcast for a null playlist, a null or empty filename, or a
     * write that threw.
     */
    private void savePlaylist (Playlist playlist, String filename)
    {
		if (playlist != null && filename != null && ! "".equals(filename))
		{
			setStatus(LoadStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(playlist);

			if (playlistStore == null)
				return;

			try
			{
				playlistStore.write(this, filename);
				setStatus(LoadStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
				// The early return keeps a successful save from falling through to the error
				// lines.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}			
		
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
	
	
	// Private utility methods.
	
	private void setStatus (LoadStatus status)
	{
		// The field serves this instance's threads; the preference copy lets other components read
		// the status without binding to the service.
		this.status = status;
		putStatusPref(PREF_STATUS, status);
	}
	
	private void putStatusPref (String key, LoadStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit blocks this worker thread until the write is done, so a readStatus call
				// made after setStatus returns sees the new value.
				editor.commit();
			}
		}
	}

	
	
	// Static methods.
	
	static LoadStatus readStatus (ContextWrapper context)
	{
		SharedPreferences prefs;
		// Stays UNKNOWN when no status has ever been stored; otherwise the stored name is turned
		// back into the enum with valueOf.
		LoadStatus status = LoadStatus.UNKNOWN;
		
		prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			String statusName = prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name());
			status = LoadStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	static boolean isExpanding (ContextWrapper context)
	{
		return readStatus(context) == LoadStatus.EXPANDING;
	}
	
	/**
	 * These helpers read the persisted status, so the answer reflects the last status written,
	 * whether or not the service is still running.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		LoadStatus status = readStatus(context);

		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		LoadStatus status = readStatus(context);

		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so a file of any age is loaded.
	 */
	static Intent createLoadIntent (Context context, String playlistFilename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1618324784_5ce96d46b0_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		
		return intent;
	}

	
	
	// Interface to calling activities.

	public final static String ACTION_PREFIX = "com.spotify.music_mp3_offline.kiadev" + ".Audioplayer_1618324784_5ce96d46b0.PlaylistManager.";

	public final static String	ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String	ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String	ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String	ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	
	
	// The following intent action fields identify the various kinds of completion broadcast message the service
	// might send.

	// On successful load, broadcast the filename and the playlist ID.
	public final static String	BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	// On failed load, broadcast a flag indicating why we couldn't proceed normally.
	public final static String	BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	// On expansion of a playlist, broadcast the ID of the expanded playlist.
	public final static String	BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// On save of a playlist, broadcast the filename of the save file.
	public final static String	BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// On errors, broadcast a flag indicating the cause of the error or reason for failure.
	public final static String	BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	

	/**
	 * Preferences file where putStatusPref writes the STATUS key.
	 */
	public final static String PREFS_NAME = "com.spotify.music_mp3_offline.kiadev.Audioplayer_1618324784_5ce96d46b0.PlaylistManager";

	public final static String PREF_STATUS	= "STATUS";

	/**
	 * Carries status.name(), the LoadStatus constant name, on not-loaded and error broadcasts.
	 */
	public final static String	EXTRA_STATUS = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.STATUS";
	public final static String	EXTRA_FILENAME = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.FILENAME";
	public final static String	EXTRA_FILES_RES_ID = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.FILES_RES_ID";
	public final static String	EXTRA_TITLES_RES_ID = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.TITLES_RES_ID";
	public final static String	EXTRA_DESCRIPTIONS_RES_ID = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String	EXTRA_TRACK_TYPES_RES_ID = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String	EXTRA_SAVE_AFTER_EXPANDING = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * In milliseconds; 0 or less turns off the age check.
	 */
	public final static String	EXTRA_MAX_AGE = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String	EXTRA_PLAYLIST_ID = "com.spotify.music_mp3_offline.kiadev.PlaylistManager.extra.PLAYLIST_ID";

	

	/**
	 * Send a broadcast message on successful load
	 */
	private void sendPlaylistLoadedBroadcast (String filename, Playlist loadedPlaylist)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// sharedPlaylist is replaced before sending, so a receiver calling getSharedPlaylist gets
		// the playlist this broadcast names.
		sharedPlaylist = loadedPlaylist;

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Send a broadcast message on failed load
	 */
	private void sendPlaylistNotLoadedBroadcast (String filename)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// status still holds the value loadPlaylist set, such as NOT_FOUND or STALE.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Send a broadcast message on expansion of the playlist
	 */
	private void sendPlaylistExpandedBroadcast (Playlist expandedPlaylist)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaced before sending, for the same reason as in the loaded broadcast.
		sharedPlaylist = expandedPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}

	

	/**
	 * Send a broadcast message on saving the expanded playlist
	 */
	private void sendPlaylistSavedBroadcast (String filename)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	

	/**
	 * Send a broadcast message on an error
	 */
	private void broadcastError (String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set status first: every call site sets an error or cancelled status just before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());

		// Filename and playlist id are added only when given; expansion errors pass a null
		// filename and load errors a null id.
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}
	
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

}
