package com.spotify.music_mp3_offline.kiadev;

/**
 * Shows the info dialog using only the item's own title and description, with the other fields
 * left blank.
 */
final class Audioplayer_1618325301_4dcae3013b$18
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_Main.dismissProgress(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        Audioplayer_Main.updateTrackInfo(this$0);
        this$0.infoReady = true;
        Audioplayer_Main.refreshControls(this$0);
        this$0.showDialog(2);
    }

    final Audioplayer_Main this$0;
    final AudioItem item;

    Audioplayer_1618325301_4dcae3013b$18(Audioplayer_Main audioplayer_1618325301_4dcae3013b, AudioItem audioitem)
    {
        this$0 = audioplayer_1618325301_4dcae3013b;
        item = audioitem;
    }
}
