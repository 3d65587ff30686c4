package com.spotify.music_mp3_offline.kiadev;

import android.widget.Toast;

final class Audioplayer_1618324784_5ce96d46b0$19
    implements Runnable
{

    Audioplayer_1618324784_5ce96d46b0$19(Audioplayer_Main audioplayer)
    {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        // Duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_Main audioplayer;
}
