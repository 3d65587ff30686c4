package com.spotify.music_mp3_offline.kiadev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks KEY as downloaded to PATH in the cache map of the file AUDIO_CACHE_FILENAME, the one
 * registered under it or else the one saved in it, and saves that map. Broadcasts SAVED or ERROR
 * with the request's extras, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go along.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.spotify.music_mp3_offline.kiadev.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.spotify.music_mp3_offline.kiadev.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.spotify.music_mp3_offline.kiadev.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_KEY = "com.spotify.music_mp3_offline.kiadev.extra.KEY";
    static final String EXTRA_PATH = "com.spotify.music_mp3_offline.kiadev.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // It is started with startForegroundService, so it must go to the foreground at once.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = BROADCAST_ERROR;
        try {
            AudioCacheMap map = AudioCacheService.findMap(fileName);
            if (map == null) {
                map = AudioCacheLoader.load(this, fileName);
            }
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
            result = BROADCAST_SAVED;
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
