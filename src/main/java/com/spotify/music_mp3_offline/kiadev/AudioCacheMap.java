package com.spotify.music_mp3_offline.kiadev;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by URI, the least recently used first. Past its capacity the eldest
 * entry is dropped and its file deleted. AudioCacheSaver stores it by serialization; the
 * listeners are not stored.
 */
class AudioCacheMap extends LinkedHashMap<String, CacheItem> {
    private static final long serialVersionUID = 1L;

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /** Appended to an entry's path while its file is being downloaded. */
    static final String TEMP_SUFFIX = ".tmp";

    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public transient AudioCacheListener.StatusListener statusListener;
    public transient DeleteListener deleteListener;
    private final int capacity;

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        super(16, 0.75f, true);
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() <= capacity) {
            return false;
        }
        String path = eldest.getValue().path;
        File file = new File(path);
        boolean success = !file.exists() || file.delete();
        if (deleteListener != null) {
            deleteListener.onDeleted(eldest.getKey(), path, success);
        }
        return true;
    }

    /** The entry for key, made when there is none. */
    private CacheItem item(String key) {
        CacheItem item = get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    synchronized boolean isTracked(String key) {
        return containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = get(key);
        return item != null && item.downloaded;
    }

    synchronized CacheItem getCacheItem(String key) {
        CacheItem item = get(key);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.ItemStatus getStatus(String key) {
        return getCacheItem(key).status;
    }

    synchronized void setStatus(String key, CacheItem.ItemStatus status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setProgressAndStatus(String key, int progress, CacheItem.ItemStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    String getFilePath(String key) {
        return getCacheItem(key).path;
    }

    String getTempPath(String key) {
        return getFilePath(key) + TEMP_SUFFIX;
    }

    /** A file name in getDirectory for the key: its hash, then the URI's last segment. */
    String generatePath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + Uri.parse(key).getLastPathSegment();
        return new File(getDirectory(), name).getPath();
    }

    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /** Takes the other map's entries that this one lacks or has not downloaded. */
    synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.entrySet()) {
                CacheItem mine = get(entry.getKey());
                if (mine == null || (!mine.downloaded && entry.getValue().downloaded)) {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
