package com.spotify.music_mp3_offline.kiadev;

/**
 * Passes a fetch result to the player for the item captured when this listener was created.
 */
final class Audioplayer_1618325301_4dcae3013b$16
    implements Downloader.ResultListener
{

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        Audioplayer_Main.handleDownloadResult(player, item, downloadresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 record the message as the player's error message; other codes are
        // ignored.
        if (code == -3 || code == -1)
            player.errorMessage = message;
    }

    final Audioplayer_Main player;
    final AudioItem item;

    Audioplayer_1618325301_4dcae3013b$16(Audioplayer_Main audioplayer_1618325301_4dcae3013b, AudioItem audioitem)
    {
        player = audioplayer_1618325301_4dcae3013b;
        item = audioitem;
    }
}
