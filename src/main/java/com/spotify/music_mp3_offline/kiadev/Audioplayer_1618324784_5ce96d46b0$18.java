/*
 * Fills the same player info fields as the track-info listener but with no track details: artist,
 * album, genre and comment are always empty, and only title and description come from the item. It
 * then removes dialog 3, dismisses progress, refreshes the controls and shows dialog 2.
 */
package com.spotify.music_mp3_offline.kiadev;

final class Audioplayer_1618324784_5ce96d46b0$18
    implements Runnable
{

    Audioplayer_1618324784_5ce96d46b0$18(Audioplayer_Main audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        Audioplayer_Main.dismissProgress(audioplayer);
        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        Audioplayer_Main.updateTrackInfo(audioplayer);
        audioplayer.infoReady = true;
        Audioplayer_Main.refreshControls(audioplayer);
        audioplayer.showDialog(2);
    }

    final Audioplayer_Main audioplayer;
    final AudioItem item;
}
