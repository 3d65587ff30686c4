package com.spotify.music_mp3_offline.kiadev;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The artist, album and genre tags of an audio file; a missing tag is an empty string.
 */
class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    private TrackInfo(String artist, String album, String genre) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.genre = genre != null ? genre : "";
    }

    /**
     * Reads the tags of a local file; null when it has none of them. Throws when the file can't
     * be read.
     */
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (artist == null && album == null && genre == null) {
                return null;
            }
            return new TrackInfo(artist, album, genre);
        } finally {
            retriever.release();
        }
    }
}
