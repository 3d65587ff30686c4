package com.spotify.music_mp3_offline.kiadev;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The player's client of the audio cache. It binds AudioCacheService and asks it for each track
 * it fetches; the listener hears onResult once, with the file or, when the fetch failed, with
 * none after onStatus: -1 when the download failed, -2 when it was cancelled, -3 when the cache
 * refused it (no connection).
 */
class Downloader {

    interface ResultListener {
        void onResult(DownloadResult result);

        void onStatus(String message, int code);
    }

    private static final String BROADCAST_PREFIX = "com.spotify.music_mp3_offline.kiadev.AudioCache.broadcast.";
    private static final String EXTRA_FILE = "com.spotify.music_mp3_offline.kiadev.extra.FILE";
    private static final String EXTRA_STATUS = "com.spotify.music_mp3_offline.kiadev.extra.STATUS";
    /** The app file the cache keeps its map in. */
    static final String CACHE_FILE = "audio_cache";

    private final Context context;
    /** The fetches waiting for their file, by URI. */
    private final Map<String, ResultListener> listeners = new HashMap<>();
    private AudioCacheService cache;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            cache.setCurrentFile(CACHE_FILE);
            // fetches asked for before the cache was bound
            for (String uri : new ArrayList<>(listeners.keySet())) {
                start(uri);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if ((BROADCAST_PREFIX + "STATUS_CHANGE").equals(intent.getAction())) {
                String uri = intent.getStringExtra(EXTRA_FILE);
                String status = intent.getStringExtra(EXTRA_STATUS);
                if (CacheItem.ItemStatus.ERROR.name().equals(status)) {
                    fail(uri, context.getString(R.string.download_failed), -1);
                } else if (CacheItem.ItemStatus.CANCELLED.name().equals(status)) {
                    fail(uri, context.getString(R.string.download_cancelled), -2);
                }
                return;
            }
            // DOWNLOADED or ALREADY_IN_CACHE
            String uri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
            ResultListener listener = listeners.remove(uri);
            if (listener != null) {
                listener.onResult(new DownloadResult(uri, intent.getStringExtra(FileDownloader.EXTRA_TO_PATH)));
            }
        }
    };

    Downloader(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "DOWNLOADED");
        filter.addAction(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST_PREFIX + "STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        context.bindService(new Intent(context, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /** The bound cache, null until it is bound. */
    AudioCacheService getCache() {
        return cache;
    }

    void fetch(AudioItem item, ResultListener listener) {
        listeners.put(item.path, listener);
        if (cache != null) {
            start(item.path);
        }
    }

    private void start(String uri) {
        if (!cache.startDownload(uri, false, false, null)) {
            fail(uri, context.getString(R.string.no_connection), -3);
        }
    }

    private void fail(String uri, String message, int code) {
        ResultListener listener = listeners.remove(uri);
        if (listener != null) {
            listener.onStatus(message, code);
            listener.onResult(new DownloadResult(uri, null));
        }
    }

    void close() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unbindService(connection);
    }
}
