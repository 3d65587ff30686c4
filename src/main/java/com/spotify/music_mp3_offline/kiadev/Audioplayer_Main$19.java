package com.spotify.music_mp3_offline.kiadev;

import android.widget.Toast;

final class Audioplayer_Main$19
	implements Runnable
{

	final Audioplayer_Main this$0;

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast; no info dialog is opened.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audioplayer_Main$19(Audioplayer_Main audioplayerMain)
	{
		this$0 = audioplayerMain;
	}
}
