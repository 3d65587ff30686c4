package com.spotify.music_mp3_offline.kiadev;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to the app file of that
 * name, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.spotify.music_mp3_offline.kiadev.extra.FILENAME";
    static final String BROADCAST_SAVED = "com.spotify.music_mp3_offline.kiadev.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.spotify.music_mp3_offline.kiadev.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // It is started with startForegroundService, so it must go to the foreground at once.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        String result = BROADCAST_ERROR;
        if (map != null) {
            try {
                save(this, fileName, map);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, MODE_PRIVATE))) {
            synchronized (map) {
                out.writeObject(map);
            }
        }
    }

    /** The notification of the cache's helper services, on the channel AudioCacheService makes. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.status_updating_cache))
                .build();
    }
}
