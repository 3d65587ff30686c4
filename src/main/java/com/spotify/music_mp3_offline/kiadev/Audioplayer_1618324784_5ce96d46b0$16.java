/*
 * Handles download callbacks for one item on behalf of the main player: results go to
 * Audioplayer_Main.handleDownloadResult together with the stored player and item, and some status
 * callbacks set the player's errorMessage.
 */
package com.spotify.music_mp3_offline.kiadev;

final class Audioplayer_1618324784_5ce96d46b0$16
    implements Downloader.ResultListener
{

    Audioplayer_1618324784_5ce96d46b0$16(Audioplayer_Main audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        Audioplayer_Main.handleDownloadResult(audioplayer, item, result);
    }

    @Override
    public final void onStatus(String error, int error_code)
    {
        // Only codes -3 and -1 record the message in errorMessage. All other codes are ignored
        // here.
        if (error_code == -3 || error_code == -1)
        {
            audioplayer.errorMessage = error;
        }
    }

    /**
     * Captured at construction because the callbacks carry only the result or status.
     */
    final Audioplayer_Main audioplayer;
    final AudioItem item;
}
