/*
 * Receives track details for one item and fills the player's info fields, taking title and
 * description from the item and artist, album and genre from the info, or empty strings when the
 * info is null. It then removes dialog 3, dismisses progress, updates track info, refreshes the
 * controls and shows dialog 2.
 */
package com.spotify.music_mp3_offline.kiadev;

final class Audioplayer_1618324784_5ce96d46b0$17
    implements TrackInfoListener
{

    Audioplayer_1618324784_5ce96d46b0$17(Audioplayer_Main audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audioplayer.removeDialog(3);
        Audioplayer_Main.dismissProgress(audioplayer);
        audioplayer.infoTitle = item.title;
        if (info != null)
        {
            audioplayer.infoArtist = info.artist;
            audioplayer.infoAlbum = info.album;
            audioplayer.infoGenre = info.genre;
        } else
        {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        Audioplayer_Main.updateTrackInfo(audioplayer);
        // infoReady is set only after every info field and updateTrackInfo are done, and before
        // refreshControls and showDialog run.
        audioplayer.infoReady = true;
        Audioplayer_Main.refreshControls(audioplayer);
        audioplayer.showDialog(2);
    }

    final Audioplayer_Main audioplayer;
    final AudioItem item;
}
