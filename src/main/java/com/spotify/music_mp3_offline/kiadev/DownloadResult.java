package com.spotify.music_mp3_offline.kiadev;

/**
 * What a fetch gave: the track's URI, and its local file, null when no file came.
 */
class DownloadResult {
    final String uri;
    final String path;

    DownloadResult(String uri, String path) {
        this.uri = uri;
        this.path = path;
    }
}
