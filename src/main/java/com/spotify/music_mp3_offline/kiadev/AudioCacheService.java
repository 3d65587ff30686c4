/*
 * Keeps an in-memory map of cached audio files keyed by source URI and drives helper services that
 * download files, save a map, load a saved map and update a map that is not current. Each request,
 * from onStartCommand or a bound caller, becomes an intent to a helper, whose result returns as a
 * local broadcast to one of four inner receivers that update currentMap and rebroadcast an
 * AudioCache event. Shared state is currentMap with currentFileName, the static cacheMaps
 * registry, downloadingFiles with activeDownloads for foreground work, and three timestamps that
 * decide when a save is owed. onCreate must run first, as it sets broadcastManager and registers
 * the receivers.
 */
package com.spotify.music_mp3_offline.kiadev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Name of the saved cache file that currentMap belongs to. Empty means the map has no file
     * yet, which setCurrentFile treats as a map to merge into the next file rather than to save.
     */
    private String currentFileName = "";
    /**
     * A file to load once the running save ends. Each saver result for the file being saved starts
     * this load and clears the field, and startLoad clears it when it starts that same file
     * itself.
     */
    private String pendingFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File whose save is in flight. startSave drops a second request for the same name while it is
     * set, and each saver result for that name resets it to empty.
     */
    private String savingFileName;
    /**
     * Stamped with wall-clock millis on every map status change and after each load that changes
     * the map. hasPendingSave compares it with completionTime.
     */
    private long requestTime;
    /**
     * Set only by a SAVED result, and set to saveStartTime rather than the time the result
     * arrived, so changes made while the save ran still count as unsaved.
     */
    private long completionTime;
    private long saveStartTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File whose load is in flight. startLoad skips a repeat request for it, and the loader
     * receiver resets it when the load ends in a result for that name.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs this service handed to the downloader or that the downloader reported as downloading.
     * Every removal below sets the field back to null once the set empties, so null and empty mean
     * the same thing.
     */
    private Set<String> downloadingFiles;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads that raised the foreground notification. Each finished, cancelled or
     * failed download of the current cache lowers it, and at zero the service saves if needed and
     * leaves the foreground. It is clamped so it never goes below zero.
     */
    private int activeDownloads;
    /**
     * Static, so maps registered by one instance stay reachable after the service is recreated.
     * Keyed by cache file name and created lazily by registerMap.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Called after the STATUS_CHANGE broadcast when it is set.
     */
    private AudioCacheListener.StatusListener statusListener;
    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so they
     * stay inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Given to every map this service creates or adopts, so a map's own delete results become
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Runs at construction, before onCreate. mapDeleteListener is declared above, so it is already
     * assigned here; mapStatusListener is declared below and would still be null, which is why
     * onCreate attaches it afterwards.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getCapacity(), mapDeleteListener);
    /**
     * Attached to the current map. Every status change marks the map as unsaved and announces the
     * change.
     */
    private AudioCacheListener.StatusListener mapStatusListener = new AudioCacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.ItemStatus status) {
            // Makes hasPendingSave true until a save that starts after this moment completes.
            requestTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.spotify.music_mp3_offline.kiadev.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so receivers must turn it back with valueOf.
            intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.STATUS", status.name());
            intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Needed before any receiver is registered or any broadcast sent, including by the map
        // listeners.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The channel id matches the one used by
        // getNotificationBuilder, and it is kept quiet: low importance, hidden on the lock screen,
        // no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // An existing map is kept; only a missing or EMPTY map is replaced.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getCapacity(), mapDeleteListener);
        }
        // Without this listener, status changes would neither be broadcast nor stamp requestTime,
        // and saveIfPending would see nothing to save.
        currentMap.statusListener = mapStatusListener;
        
        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // nulls the field again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.spotify.music_mp3_offline.kiadev.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.spotify.music_mp3_offline.kiadev.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.spotify.music_mp3_offline.kiadev.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.spotify.music_mp3_offline.kiadev.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.spotify.music_mp3_offline.kiadev.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.spotify.music_mp3_offline.kiadev.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.spotify.music_mp3_offline.kiadev.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.spotify.music_mp3_offline.kiadev.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts from empty so startSave's duplicate check matches no file.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.spotify.music_mp3_offline.kiadev.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.spotify.music_mp3_offline.kiadev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.spotify.music_mp3_offline.kiadev.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.spotify.music_mp3_offline.kiadev.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts from empty so startLoad's duplicate check matches no file.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.spotify.music_mp3_offline.kiadev.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.spotify.music_mp3_offline.kiadev.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.spotify.music_mp3_offline.kiadev.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reads the action without a null check, so the intent must carry one. Every branch
        // returns START_NOT_STICKY, so the system does not restart the service with a null intent
        // after killing it.
        String action = intent.getAction();
        if (action.equals("com.spotify.music_mp3_offline.kiadev.AudioCache.action.START")) {
            // nothing to do
        } else
        if (action.equals("com.spotify.music_mp3_offline.kiadev.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty name falls back to currentFileName; when both are empty,
            // startSave returns without doing anything.
            String fileName = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.spotify.music_mp3_offline.kiadev.extra.ONLY_IF_CHANGED",false);
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // completed save. Example: requestTime 5000 and completionTime 5000 give no pending
            // save, so the service returns at once.
            if (onlyIfChanged) {
                if (!hasPendingSave()) {
                    return START_NOT_STICKY;
                }
            }
            requestSave(fileName);
        } else
        if (action.equals("com.spotify.music_mp3_offline.kiadev.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE: an empty name takes currentFileName, and startLoad
            // ignores a name that is still empty.
            String fileName = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
            }
            startLoad(fileName);
        } else
        if (action.equals("com.spotify.music_mp3_offline.kiadev.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else
        if (action.equals("com.spotify.music_mp3_offline.kiadev.AudioCache.action.DOWNLOAD")) {
            // FROM_URI is the cache key; a null value makes startDownload return false without
            // queuing anything.
            String fromUri = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.spotify.music_mp3_offline.kiadev.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("com.spotify.music_mp3_offline.kiadev.extra.AUTOPLAY",false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.spotify.music_mp3_offline.kiadev.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else
        if (action.equals("com.spotify.music_mp3_offline.kiadev.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.FROM_URI");
            // The URI doubles as the key whose cached file is deleted.
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each call counts one more active download and reposts the single notification id, so several
     * downloads share one foreground notification.
     */
    private void startForegroundNotification(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map under currentFileName only when something changed since the last
     * completed save; used when the last download ends and on destroy.
     */
    private void saveIfPending() {
        if (!hasPendingSave()) {
            return;
        }
        startSave(this.currentFileName,this.currentMap);
    }

    private void requestSave(String fileName) {
        // Saves without checking hasPendingSave.
        startSave(fileName,this.currentMap);
    }

    /**
     * The saver intent carries only the file name; the map itself is placed in the static registry
     * under that name just before the saver is started.
     */
    private void startSave(String fileName, AudioCacheMap currentMap) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        if (currentMap == null) {
            return;
        }
        // One save per name at a time: a repeat request while that save is in flight is dropped,
        // not queued.
        if (fileName.equals(this.savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap(fileName, currentMap);
        intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.FILENAME",fileName);
        this.savingFileName = fileName;
        // Recorded before the save starts. Example: a save starts at 1000, a status change stamps
        // requestTime 1200, and SAVED sets completionTime to 1000; 1200 is greater than 1000, so a
        // save is still owed.
        this.saveStartTime = System.currentTimeMillis();
        // On API 26 and later this uses startForegroundService, which requires the started service
        // to call startForeground soon after.
        android.support.v4.content.ContextCompat.startForegroundService(this,intent);
    }

    /**
     * The map is not touched here; the loader reports LOADED, and the loader receiver then
     * switches to the loaded map.
     */
    final void startLoad(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        if (fileName.equals(this.loadingFileName)) {
            return;
        }

        Intent intent = new Intent(this,AudioCacheLoader.class);
        intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.FILENAME",fileName);
        this.loadingFileName = fileName;

        startService(intent);

        // A load started directly for the deferred file makes the deferred start unnecessary.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * A null map removes the entry. The removal matters because ConcurrentHashMap rejects null
     * values. Empty or null keys are ignored.
     */
    public static void registerMap(String key, AudioCacheMap audioCacheMap) {
        if (key == null || key.length() == 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (audioCacheMap != null) {
            cacheMaps.put(key, audioCacheMap);
        } else {
            cacheMaps.remove(key);
        }
    }

    /**
     * Returns null for an empty key, before any map is registered, or when none is registered
     * under the key.
     */
    public static AudioCacheMap findMap(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        if (cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(key);
    }

    /**
     * Asks the loader to load a saved map and merge it with the current one; the loader receiver
     * then deletes that saved file. fileName must not be null, since length() is called on it
     * first.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    // Set by markNotFound after an earlier merge-and-delete of this file, whether
                    // it failed to find the file or succeeded, so the request is not repeated.
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (notFound) {
                return;
            }
            // The current file is never merged into itself.
            if (fileName.equals(currentFileName)) {
                return;
            }
            Intent intent = new Intent(this,AudioCacheLoader.class);
            intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.FILENAME",fileName);
            // MERGE_AND_DELETE is echoed back in the loader's result, and the loader receiver
            // branches on it.
            intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.MERGE_AND_DELETE",true);
            startService(intent);
        }
    }

    /**
     * Makes fileName the current file. A registered map is adopted at once; otherwise an interim
     * map takes over and a load starts. currentFileName is set last but before any load result can
     * arrive, since the loader's broadcast is delivered later on the main thread.
     */
    private void switchTo(String fileName,boolean merge) {
        AudioCacheMap newMap = findMap(fileName);
        if (newMap == null) {
            // With nothing registered for the file, a new map, holding the current map's entries
            // when merging, stands in at once and a load is started. The loader's LOADED result
            // later merges this interim map into the loaded one.
            AudioCacheMap previousMap = this.currentMap;
            this.currentMap = new AudioCacheMap(getCapacity(), mapDeleteListener);
            if (merge && previousMap != null) {
                this.currentMap.mergeFrom(previousMap);
            }

            this.currentMap.statusListener = mapStatusListener;

            registerMap(fileName, this.currentMap);

            startLoad(fileName);
        } else {
            // Listeners are reattached because a registered map may be left from an instance whose
            // onDestroy cleared them.
            newMap.deleteListener = mapDeleteListener;
            newMap.statusListener = mapStatusListener;
            if (merge) {
                // The identity check keeps a map from being merged into itself.
                if (this.currentMap != null && newMap != this.currentMap) {
                    newMap.mergeFrom(this.currentMap);
                }
            }
            this.currentMap = newMap;
        }
        this.currentFileName = fileName;
    }

    /**
     * Makes fileName the current file, saving the old map first. fileName must not be null.
     * Example: moving from "a" to "b" registers and saves the map under "a", then switchTo("b",
     * false) swaps maps without carrying entries over.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.currentMap != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }
                // A map in memory without a filename is merged into the new one instead of being saved
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    switchTo(fileName,true);
                    return;
                }
                // Registered and saved under the old name before switchTo replaces currentMap, so
                // the old entries are written to their own file.
                registerMap(this.currentFileName, this.currentMap);
                requestSave(this.currentFileName);
            }
            // Reached also when currentMap is null; no entries are carried into the new map then.
            switchTo(fileName,false);
        }
    }

    private boolean hasPendingSave()  {
        // A save is owed when a map status changed or a load finished after the last completed
        // save started. requestTime is stamped by mapStatusListener and by the loader receiver,
        // and completionTime only by a SAVED result for the file being saved, with the time that
        // save started. Both are wall-clock millis, so equal stamps count as no change.
        return (this.requestTime > this.completionTime);
    }

    private void markDownloading(String fromUri) {
        // Created lazily and nulled again whenever it empties, so each use must check for null.
        if (this.downloadingFiles == null) {
            this.downloadingFiles = new android.support.v4.util.ArraySet<>();
        }
        this.downloadingFiles.add(fromUri);
    }

    /**
     * False for a null URI or when nothing is downloading.
     */
    final boolean isDownloading(String fromUri) {
        return (this.downloadingFiles != null && fromUri != null && this.downloadingFiles.contains(fromUri));
    }

    /**
     * A plain download: no overwrite, no autoplay, no autoplay intent.
     */
    public final boolean queueDownload(String fromUri) {
        return startDownload(fromUri,false,false,null);
    }

    /**
     * Built once and reused; PROGRESS updates change its text and progress bar, so each caller
     * sets the fields it needs before build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the uri is already downloading, already cached with its file on disk, or
     * handed to the downloader. Returns false when there is no map, no uri or no connection. Only a
     * download handed to the downloader raises activeDownloads and posts the foreground
     * notification.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a repeat request for an in-flight URI returns true without raising
        // activeDownloads or starting a second download.
        if (isDownloading(fromUri)) {
            return true;
        }

        if (this.currentMap == null) {
            return false;
        }
        if (fromUri == null || fromUri.length() == 0) {
            return false;
        }

        // A cached entry whose file is gone from disk falls through and is downloaded again.
        if (!overwrite && currentMap.isCached(fromUri)) {
            String toPath = currentMap.getFilePath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                this.currentMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // A failed connectivity check returns before the status is set, so the entry keeps its
        // earlier status.
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }

        // This status change stamps requestTime through mapStatusListener, so the map will be
        // saved.
        currentMap.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);

        File dir = new File(currentMap.getDirectory());
        dir.mkdirs(); // will fail quietly if already present

        // The generated path is stored before it is read back on the TO_PATH line, so the intent
        // carries the path the map now holds.
        String tempPath = currentMap.generatePath(fromUri);
        currentMap.setPath(fromUri, tempPath);

        Intent intent = new Intent(this,FileDownloader.class);
        intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.FROM_URI", fromUri);
        intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.TO_PATH", currentMap.getFilePath(fromUri));
        intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.ACCEPT_HEADER","audio/*");
        intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.AUTOPLAY",autoplay);
        // The receivers compare this name with currentFileName when the result comes back; if the
        // current file changed meanwhile, a DOWNLOADED result is passed on to the updater for the
        // old file.
        intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.AUDIO_CACHE_FILENAME",currentFileName);
        intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.TIMESTAMP",System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.OVERWRITE",overwrite);
        ArrayList<String> list = new ArrayList<>();
        list.add("text/html");
        // HTML replies are not accepted as audio.
        intent.putStringArrayListExtra("com.spotify.music_mp3_offline.kiadev.extra.UNACCEPTABLE_MIME_TYPES", list);
        // The content text is cleared because the shared builder may still hold the last file name
        // shown by a PROGRESS update.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Counts the download and enters the foreground before the downloader starts, so the count
        // is already raised when its first result arrives.
        startForegroundNotification(notification);
        startService(intent);
        markDownloading(fromUri);
        return true;
    }

    /**
     * Only a queued or downloading entry is cancelled; the downloader answers with a CANCELLED
     * broadcast that the downloader receiver handles.
     */
    public final void cancelDownload(String fromUri) {
        if (this.currentMap == null) {
            return;
        }
        if (fromUri == null || fromUri.length() == 0) {
            return;
        }
        CacheItem.ItemStatus status = this.currentMap.getStatus(fromUri);
        if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING) {
            Intent intent = new Intent("com.spotify.music_mp3_offline.kiadev.FileDownloader.action.CANCEL",null,
                    getApplicationContext(),FileDownloader.class);
            intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.FROM_URI",fromUri);
            intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.TIMESTAMP",System.currentTimeMillis());
            // Lets the receiver match the CANCELLED result to the current map.
            intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.AUDIO_CACHE_FILENAME",this.currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns false when there is no map, no name, or the entry is not cached. Otherwise it
     * returns true before the asynchronous delete has finished. When the file is already missing,
     * the map entry is cleared at once.
     */
    public final boolean deleteCachedFile(final String fileName) {
        if (this.currentMap == null) {
            return false;
        }
        if (fileName == null || fileName.length() == 0) {
            return false;
        }
        if (!currentMap.isCached(fileName)) {
            return false;
        }
        final String path = currentMap.getFilePath(fileName);
        // An entry with no path counts as deleted without any change to the map.
        if (path == null || path.length() == 0) {
            return true;
        }
        File file = new File(path);
        if (file.exists()) {
            // Deletion runs as a task; this method returns true before it completes.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onComplete(boolean success) {
                    if (success) {
                        // On success the entry stays tracked but is no longer marked downloaded,
                        // with status READY.
                        currentMap.setDownloaded(fileName, false);
                        currentMap.setStatus(fileName, CacheItem.ItemStatus.READY);
                        broadcastDeleted(fileName, path);
                    } else {
                        broadcastError(fileName, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            task.execute(path);
        } else {
            // A file already gone gets the same map change at once, with no DELETED broadcast.
            currentMap.setDownloaded(fileName, false);
            currentMap.setStatus(fileName, CacheItem.ItemStatus.READY);
        }
        return true;
    }

    /**
     * This accessor and the ones below fall back to an empty result or do nothing when currentMap
     * is null, as it is after onDestroy.
     */
    public final String getDirectory() {
        if (this.currentMap != null) {
            return this.currentMap.getDirectory();
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getCacheItem(String key) {
        if (this.currentMap != null) {
            return this.currentMap.getCacheItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (this.currentMap != null) {
            return this.currentMap.isTracked(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (this.currentMap != null) {
            return this.currentMap.isCached(key);
        }
        return false;
    }

    /**
     * Sets the map's downloaded flag for the URL.
     */
    public final void setFlag(String url, boolean flag) {
        if (this.currentMap != null) {
            this.currentMap.setDownloaded(url, flag);
        }
    }

    public final void setProgress(String fileName, int progress) {
        if (this.currentMap != null) {
            this.currentMap.setProgress(fileName, progress);
        }
    }

    public final void setStatus(String fileName, CacheItem.ItemStatus status) {
        if (this.currentMap != null) {
            this.currentMap.setStatus(fileName, status);
        }
    }

    public final void setProgressAndStatus(String fileName, int progress, CacheItem.ItemStatus status) {
        if (this.currentMap != null) {
            this.currentMap.setProgressAndStatus(fileName, progress, status);
        }
    }

    public final String getFilePath(String key) {
        if (this.currentMap != null) {
            return this.currentMap.getFilePath(key);
        }
        return "";
    }

    public final String getTempPath(String key) {
        if (this.currentMap != null) {
            return this.currentMap.getTempPath(key);
        }
        return "";
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result changes state during shutdown.
        if (this.downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Runs while currentMap is still set; its SAVED result will not reach this instance, as
        // the saver receiver is already gone.
        saveIfPending();
        if (this.currentMap != null) {
            // Listeners are cleared so a map still held in the static registry keeps no link to
            // this destroyed service.
            this.currentMap.statusListener = null;
            this.currentMap.deleteListener = null;
        }
        this.currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Announces a finished download with its source URI and local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.spotify.music_mp3_offline.kiadev.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.FROM_URI",fromUri);
        intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.TO_PATH",toPath);
        broadcastManager.sendBroadcast(intent);
        return;
    }

    /**
     * Sent instead of a download when the file is already cached on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.spotify.music_mp3_offline.kiadev.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.FROM_URI",fromUri);
        intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.TO_PATH",toPath);
        broadcastManager.sendBroadcast(intent);
        return;
    }

    /**
     * Sent when a load finishes; the merge path sends it only after its saved file has been
     * merged.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.spotify.music_mp3_offline.kiadev.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.FILENAME",fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.spotify.music_mp3_offline.kiadev.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.FILENAME",fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.spotify.music_mp3_offline.kiadev.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.FROM_URI",fromUri);
        intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.TO_PATH",toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error: empty FILE and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.spotify.music_mp3_offline.kiadev.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.FILE","");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to a key, with a message to show.
     */
    final void broadcastError(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.spotify.music_mp3_offline.kiadev.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.ERROR_MESSAGE",errorMessage);
        intent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.FILE",file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Persists the flag under "notfound_" plus the key in the same preferences loadAndMerge reads.
     * apply writes to disk asynchronously; the in-memory value is visible at once.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() == 0) {
            return;
        }
        SharedPreferences prefsFile = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefsFile == null) {
            return;
        }
        SharedPreferences.Editor editor = prefsFile.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + key, true);
        editor.apply();
    }

    /**
     * This capacity is used for every map created here.
     */
    static int getCapacity() {
        return 1024;
    }

    /**
     * Turns downloader results into map updates and AudioCache broadcasts. Each result carries the
     * cache file name it was started for, which decides whether it belongs to the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // File downloader actions
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.AUDIO_CACHE_FILENAME");
            // A missing name never matches, so such results apply only to URIs the current map
            // tracks.
            boolean usingCurrentMap = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));
            if ("com.spotify.music_mp3_offline.kiadev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A result for another cache is still applied when the current map tracks the
                    // same URI.
                    if (!usingCurrentMap) {
                        if (!currentMap.isTracked(fromUri)) {
                            return;
                        }
                    }
                    String toPath = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                    // Recorded even when startDownload did not start it, so later results for this
                    // URI count it as the current cache's download.
                    markDownloading(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.spotify.music_mp3_offline.kiadev.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.spotify.music_mp3_offline.kiadev.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.spotify.music_mp3_offline.kiadev.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.spotify.music_mp3_offline.kiadev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                // Applied to the current map when the result is for it or the map tracks the URI;
                // both the status and the downloaded flag change.
                if (usingCurrentMap || currentMap.isTracked(fromUri)) {
                    String toPath = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.TO_PATH");
                    currentMap.setDownloaded(fromUri, true);
                    currentMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                    if (intent.getBooleanExtra("com.spotify.music_mp3_offline.kiadev.extra.AUTOPLAY",false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.spotify.music_mp3_offline.kiadev.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Computed before the URI is removed, because isDownloading would be false
                    // afterwards.
                    boolean fromCurrentCache = usingCurrentMap || isDownloading(fromUri);
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(fromUri);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // Example: two downloads raise activeDownloads to 2. The first DOWNLOADED
                    // drops it to 1 and the notification stays. The second drops it to 0, saves if
                    // anything changed and removes the notification with stopForeground(true).
                    if (fromCurrentCache) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfPending();
                            stopForeground(true);
                        }
                    }
                }
                // Runs even when the block above ran, so the map that started the download is
                // updated too.
                if (!usingCurrentMap) {
                    // fromuri is not for the current map, so we have to tell that map it's downloaded
                    String toPath = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.TO_PATH");
                    AudioCacheService.this.handleFileDownloaded(audioCacheFileName, fromUri, toPath, intent);
                }
                return;
            }
            if ("com.spotify.music_mp3_offline.kiadev.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                if (usingCurrentMap || currentMap.isTracked(fromUri)) {
                    long progressBytes = intent.getLongExtra("com.spotify.music_mp3_offline.kiadev.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.spotify.music_mp3_offline.kiadev.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.TO_PATH");
                    // Only the last path segment is shown: "/music/song.mp3" becomes "song.mp3";
                    // backslash is tried only when there is no forward slash.
                    if (toPath == null) {
                        toPath = "";
                    } else {
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            toPath = toPath.substring(pos+1);
                        }
                    }
                    // Byte counts are cast to int for the progress bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(toPath)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Reuses the foreground notification id, so this replaces the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.spotify.music_mp3_offline.kiadev.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                if (usingCurrentMap || currentMap.isTracked(fromUri)) {
                    // Cancelled entries stay in the map with status CANCELLED.
                    currentMap.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);

                    // Computed before the removal below, which would make isDownloading false.
                    boolean fromCurrentCache = usingCurrentMap || isDownloading(fromUri);
                    if (fromCurrentCache) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfPending();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.spotify.music_mp3_offline.kiadev.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                if (usingCurrentMap || currentMap.isTracked(fromUri)) {
                    // A non-empty message is sent as an ERROR broadcast; otherwise the generic
                    // error is sent.
                    currentMap.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.spotify.music_mp3_offline.kiadev.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.spotify.music_mp3_offline.kiadev.extra.ERROR_MESSAGE",errorMessage);
                        broadcast.putExtra("com.spotify.music_mp3_offline.kiadev.extra.FILE",fromUri);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    // Same bookkeeping as CANCELLED: release the URI and count one download fewer.
                    boolean fromCurrentCache = usingCurrentMap || isDownloading(fromUri);
                    if (fromCurrentCache) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfPending();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Forwards a download finished for a non-current cache to the updater service. The
     * downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied first, then the key,
     * path and cache name are set on top. The updater's result comes back to
     * AudioCacheUpdaterReceiver.
     */
    private void handleFileDownloaded(String audioCacheFileName, String fromUri, String toPath, Intent intent) {
        if (audioCacheFileName == null || audioCacheFileName.isEmpty()) {
            return;
        }
        if (fromUri == null || fromUri.isEmpty()) {
            return;
        }
        if (toPath == null || toPath.isEmpty()) {
            return;
        }

        Intent downloadedIntent = new Intent("com.spotify.music_mp3_offline.kiadev.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            downloadedIntent.putExtras(intent.getExtras());
        }
        downloadedIntent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.AUDIO_CACHE_FILENAME",audioCacheFileName);
        downloadedIntent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.KEY",fromUri);
        downloadedIntent.putExtra("com.spotify.music_mp3_offline.kiadev.extra.PATH",toPath);
        android.support.v4.content.ContextCompat.startForegroundService(this, downloadedIntent);
    }

    /**
     * Handles loader results, either a plain load of the current file or a merge-and-delete load
     * started by loadAndMerge.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.spotify.music_mp3_offline.kiadev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    return;
                }
                // Merge path: the current map's entries are merged into the loaded map, which
                // becomes current and is registered under the current name; the loaded file is
                // then deleted and marked not found.
                if (intent.getBooleanExtra("com.spotify.music_mp3_offline.kiadev.extra.MERGE_AND_DELETE",false)) {
                    // Merge the loaded map with the current one, then drop its saved file
                    boolean isDeleted = false;
                    if (fileName != null && fileName.length() > 0) {
                        if (!fileName.equals(currentFileName)) {
                            // Only a map the loader registered under this name is merged;
                            // otherwise nothing changes and no LOADED is sent.
                            AudioCacheMap map = AudioCacheService.findMap(fileName);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = mapDeleteListener;
                                    map.statusListener = mapStatusListener;
                                    if (map != currentMap && currentMap != null) {
                                        map.mergeFrom(currentMap);
                                    }
                                    AudioCacheService.this.currentMap = map;
                                }
                                // Registered under currentFileName, so a later save of the current
                                // file writes the merged map.
                                registerMap(currentFileName,AudioCacheService.this.currentMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = AudioCacheService.this.getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                            // result is ignored
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Stops loadAndMerge from requesting this file again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    // The loaded map now lives on as the current map under the
                                    // current name, so its old registry entry is dropped.
                                    cacheMaps.remove(fileName);
                                }
                                isDeleted = true;
                            }
                        }
                    }
                    if (isDeleted) {
                        // The merged map differs from what is saved, so a save becomes owed.
                        requestTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else
                if (fileName.equals(currentFileName)) {
                    switchTo(fileName,true);
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // Marks the merged result as unsaved.
                    requestTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.spotify.music_mp3_offline.kiadev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.FILENAME");
                if (fileName == null) {
                    return;
                }
                // Only a cancel for the load in flight is announced.
                if (fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.spotify.music_mp3_offline.kiadev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.FILENAME");
                // A missing file on the merge path is only recorded; a missing file for the load
                // in flight sends the generic error.
                if (intent.getBooleanExtra("com.spotify.music_mp3_offline.kiadev.extra.MERGE_AND_DELETE",false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if ("com.spotify.music_mp3_offline.kiadev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.FILENAME");
                // Errors on the merge path are ignored; others send the generic error only for the
                // load in flight.
                if (!intent.getBooleanExtra("com.spotify.music_mp3_offline.kiadev.extra.MERGE_AND_DELETE",false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles results from the updater for downloads that finished under a cache that was no
     * longer current. It never touches currentMap.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.spotify.music_mp3_offline.kiadev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }

                String path = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.PATH");

                // Autoplay fires here for downloads routed through the updater. A cancelled
                // PendingIntent is ignored.
                if (intent.getBooleanExtra("com.spotify.music_mp3_offline.kiadev.extra.AUTOPLAY",false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.spotify.music_mp3_offline.kiadev.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore
                        }
                    }
                }

                // Only a key this service still counts as downloading lowers activeDownloads;
                // DOWNLOADED is broadcast either way.
                if (isDownloading(key)) {
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfPending();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
                return;
            }
            if ("com.spotify.music_mp3_offline.kiadev.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }

                // Cancelled updates release the key and count one download fewer, without a
                // broadcast.
                if (isDownloading(key)) {
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfPending();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.spotify.music_mp3_offline.kiadev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }

                // Errors are handled like cancellations: the key is released and no broadcast is
                // sent.
                if (isDownloading(key)) {
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfPending();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles saver results. Each result for the file being saved clears savingFileName and then
     * starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.spotify.music_mp3_offline.kiadev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.FILENAME");
                // A result for any other name is ignored, and it neither clears the save in flight
                // nor starts the deferred load.
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                } else {
                    // A status change or load after this save started keeps hasPendingSave true.
                    completionTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.spotify.music_mp3_offline.kiadev.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.spotify.music_mp3_offline.kiadev.extra.FILENAME",fileName);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFileName = "";
                }
                // The deferred load starts only after the save ends, so it never overlaps the
                // save.
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoad(pendingFileName);
                    pendingFileName = "";
                }
                return;
            }
            if ("com.spotify.music_mp3_offline.kiadev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.FILENAME");
                // Cancelled saves leave completionTime unchanged, so hasPendingSave still reports
                // the unsaved changes.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                } else {
                    return;
                }
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoad(pendingFileName);
                    pendingFileName = "";
                }
                return;
            }
            if ("com.spotify.music_mp3_offline.kiadev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.spotify.music_mp3_offline.kiadev.extra.FILENAME");
                // A failed save sends the generic error and leaves completionTime unchanged, so
                // the next saveIfPending tries again.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                } else {
                    return;
                }
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoad(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

}
