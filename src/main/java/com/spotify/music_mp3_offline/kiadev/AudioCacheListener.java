package com.spotify.music_mp3_offline.kiadev;

/**
 * What the audio cache reports to those that listen to it.
 */
interface AudioCacheListener {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }
}
