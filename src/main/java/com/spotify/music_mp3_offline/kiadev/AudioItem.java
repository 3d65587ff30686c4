package com.spotify.music_mp3_offline.kiadev;

import java.io.Serializable;

/**
 * One track of a playlist.
 */
class AudioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The track's URL; the audio cache keys its file by it. */
    final String path;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
