/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, leaving every
 * player info field unchanged.
 */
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
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_Main audioplayer;
}
