package com.spotify.music_mp3_offline.kiadev;

import android.widget.Toast;

final class Audioplayer_Main$19
	implements Runnable
{

	final Audioplayer_Main player;

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast; no info dialog is opened.
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audioplayer_Main$19(Audioplayer_Main audioplayerMain)
	{
		player = audioplayerMain;
	}
}
