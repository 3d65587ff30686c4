/*
 * Runs each request on the IntentService worker thread, one at a time: it reads a serialized cache
 * map from app storage, hands it to AudioCacheService's registry under its file name, and reports
 * the outcome by local broadcast. The static load method is also called directly by
 * AudioCacheUpdater when no map is registered yet.
 */
package com.spotify.music_mp3_offline.kiadev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache map in the app file FILENAME and registers it under that name with
 * AudioCacheService, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE as it came.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_MERGE_AND_DELETE = "com.spotify.music_mp3_offline.kiadev.extra.MERGE_AND_DELETE";
    static final String BROADCAST_PREFIX = "com.spotify.music_mp3_offline.kiadev.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The file name travels under AudioCacheSaver's extra key, so saver, loader and their
        // receivers all share one extra name.
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try {
            // registerMap runs only after load returns, so a failed read registers nothing.
            AudioCacheService.registerMap(fileName, load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is the prefix plus the result word, e.g. BROADCAST_PREFIX + "LOADED", and
        // receivers must match it with CATEGORY_DEFAULT.
        Intent broadcast = new Intent(BROADCAST_PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Throws FileNotFoundException when there is no such file. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file; try-with-resources closes
        // the stream on every path.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }
}
