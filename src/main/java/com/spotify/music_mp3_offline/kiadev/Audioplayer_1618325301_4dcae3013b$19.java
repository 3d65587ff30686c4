package com.spotify.music_mp3_offline.kiadev;

import android.widget.Toast;

final class Audioplayer_1618325301_4dcae3013b$19
    implements Runnable
{

    @Override
    public final void run()
    {
        // 1 is Toast.LENGTH_LONG; the toast uses the player as its context.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_Main this$0;

    Audioplayer_1618325301_4dcae3013b$19(Audioplayer_Main audioplayer_1618325301_4dcae3013b)
    {
        this$0 = audioplayer_1618325301_4dcae3013b;
    }
}
