package com.spotify.music_mp3_offline.kiadev;

/**
 * Passes fetch results for the captured item on to the activity; errors only record their text.
 */
final class Audioplayer_Main$16
	implements Downloader.ResultListener
{

	final Audioplayer_Main player;
	final AudioItem item;

	@Override
	public final void onResult(DownloadResult result)
	{
		Audioplayer_Main.handleDownloadResult(player, item, result);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Only codes -3 and -1 keep the message; other codes are ignored.
		if (code == -3 || code == -1)
		{
			player.errorMessage = message;
		}
	}

	Audioplayer_Main$16(Audioplayer_Main audioplayerMain, AudioItem audioitem)
	{
		player = audioplayerMain;
		item = audioitem;
	}
}
