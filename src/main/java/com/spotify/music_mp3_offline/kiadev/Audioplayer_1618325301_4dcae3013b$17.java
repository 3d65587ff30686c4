/*
 * Once track info arrives for the captured item, closes dialog 3 and the progress display, fills
 * the player's info fields, refreshes the controls and shows dialog 2.
 */
package com.spotify.music_mp3_offline.kiadev;

final class Audioplayer_1618325301_4dcae3013b$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        player.removeDialog(3);
        Audioplayer_Main.dismissProgress(player);
        player.infoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and genre blanked so values
        // from an earlier item do not remain.
        if (trackinfo != null)
        {
            player.infoArtist = trackinfo.artist;
            player.infoAlbum = trackinfo.album;
            player.infoGenre = trackinfo.genre;
        } else
        {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        player.infoComment = "";
        player.infoDescription = item.description;
        Audioplayer_Main.updateTrackInfo(player);
        player.infoReady = true;
        Audioplayer_Main.refreshControls(player);
        player.showDialog(2);
    }

    final Audioplayer_Main player;
    final AudioItem item;

    Audioplayer_1618325301_4dcae3013b$17(Audioplayer_Main audioplayer_1618325301_4dcae3013b, AudioItem audioitem)
    {
        player = audioplayer_1618325301_4dcae3013b;
        item = audioitem;
    }
}
