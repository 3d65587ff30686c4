package com.spotify.music_mp3_offline.kiadev;

import java.io.Serializable;

/**
 * One entry of the audio cache: where its file is, whether it was downloaded, and how far.
 */
class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    boolean downloaded;
    int progress;
    ItemStatus status = ItemStatus.READY;

    static CacheItem empty() {
        return new CacheItem();
    }
}
