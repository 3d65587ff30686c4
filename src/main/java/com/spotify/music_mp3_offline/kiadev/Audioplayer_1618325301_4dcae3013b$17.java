package com.spotify.music_mp3_offline.kiadev;

/**
 * Fills the player's track info fields from a lookup and then shows dialog 2.
 */
final class Audioplayer_1618325301_4dcae3013b$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 and the progress indicator are removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_Main.dismissProgress(this$0);
        // Title and description always come from the item, never from the lookup.
        this$0.infoTitle = item.title;
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            // A null lookup result leaves these fields empty rather than null.
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        Audioplayer_Main.updateTrackInfo(this$0);
        // Set before refreshControls and showDialog so both see the info as ready.
        this$0.infoReady = true;
        Audioplayer_Main.refreshControls(this$0);
        this$0.showDialog(2);
    }

    final Audioplayer_Main this$0;
    final AudioItem item;

    Audioplayer_1618325301_4dcae3013b$17(Audioplayer_Main audioplayer_1618325301_4dcae3013b, AudioItem audioitem)
    {
        this$0 = audioplayer_1618325301_4dcae3013b;
        item = audioitem;
    }
}
