package com.spotify.music_mp3_offline.kiadev;

/**
 * Passes a screening result to the player for the item captured when this listener was created.
 */
final class Audioplayer_1618325301_4dcae3013b$16
    implements Downloader.ResultListener
{

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        Audioplayer_Main.handleDownloadResult(this$0, item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 record the message as the player's error message; other codes are
        // ignored.
        if (i == -3 || i == -1)
            this$0.errorMessage = s;
    }

    final Audioplayer_Main this$0;
    final AudioItem item;

    Audioplayer_1618325301_4dcae3013b$16(Audioplayer_Main audioplayer_1618325301_4dcae3013b, AudioItem audioitem)
    {
        this$0 = audioplayer_1618325301_4dcae3013b;
        item = audioitem;
    }
}
