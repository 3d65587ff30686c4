/*
 * Runs when no track info is available: it fills the player's info fields from the captured item
 * alone, leaving artist, album, genre and comment blank, then shows dialog 2 as the listener does
 * for a null TrackInfo.
 */
package com.spotify.music_mp3_offline.kiadev;

final class Audioplayer_1618325301_4dcae3013b$18
    implements Runnable
{

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Audioplayer_Main.dismissProgress(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        Audioplayer_Main.updateTrackInfo(player);
        player.infoReady = true;
        Audioplayer_Main.refreshControls(player);
        player.showDialog(2);
    }

    final Audioplayer_Main player;
    final AudioItem item;

    Audioplayer_1618325301_4dcae3013b$18(Audioplayer_Main audioplayer_1618325301_4dcae3013b, AudioItem audioitem)
    {
        player = audioplayer_1618325301_4dcae3013b;
        item = audioitem;
    }
}
