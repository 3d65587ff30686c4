/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string instead of
 * opening the info dialog.
 */
package com.spotify.music_mp3_offline.kiadev;

import android.widget.Toast;

final class Audioplayer_1618325301_4dcae3013b$19
    implements Runnable
{

    @Override
    public final void run()
    {
        // The toast uses the player as its context.
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_Main player;

    Audioplayer_1618325301_4dcae3013b$19(Audioplayer_Main audioplayer_1618325301_4dcae3013b)
    {
        player = audioplayer_1618325301_4dcae3013b;
    }
}
