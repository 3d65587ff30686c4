package com.spotify.music_mp3_offline.kiadev;

/**
 * Passes fetch results for the captured item on to the activity; errors only record their text.
 */
final class Audioplayer_Main$16
	implements Downloader.ResultListener
{

	final Audioplayer_Main this$0;
	final AudioItem val$item;

	@Override
	public final void onResult(DownloadResult result)
	{
		Audioplayer_Main.handleDownloadResult(this$0, val$item, result);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only codes -3 and -1 keep the message; other codes are ignored.
		if (i == -3 || i == -1)
		{
			this$0.errorMessage = s;
		}
	}

	Audioplayer_Main$16(Audioplayer_Main audioplayerMain, AudioItem audioitem)
	{
		this$0 = audioplayerMain;
		val$item = audioitem;
	}
}
