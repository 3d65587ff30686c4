package com.spotify.music_mp3_offline.kiadev;

final class Audioplayer_1618324784_5ce96d46b0$16
    implements Downloader.ResultListener
{

    Audioplayer_1618324784_5ce96d46b0$16(Audioplayer_1618324784_5ce96d46b0 audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        Audioplayer_1618324784_5ce96d46b0.access$2900(audioplayer, item, result);
    }

    @Override
    public final void onDownloadError(String error, int error_code)
    {
        // Only codes -3 and -1 record the message in downloadError. All other codes are ignored
        // here.
        if (error_code == -3 || error_code == -1)
        {
            audioplayer.downloadError = error;
        }
    }

    final Audioplayer_1618324784_5ce96d46b0 audioplayer;
    final AudioItem item;
}
