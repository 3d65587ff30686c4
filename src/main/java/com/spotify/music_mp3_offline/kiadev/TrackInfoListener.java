package com.spotify.music_mp3_offline.kiadev;

/**
 * Takes the tags looked up for a track; null when the file has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
