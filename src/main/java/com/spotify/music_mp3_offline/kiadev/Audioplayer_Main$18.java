package com.spotify.music_mp3_offline.kiadev;

final class Audioplayer_Main$18
	implements Runnable
{

	final Audioplayer_Main this$0;
	final AudioItem val$item;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_Main.dismissProgress(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audioplayer_Main.updateTrackInfo(this$0);
		this$0.infoReady = true;
		Audioplayer_Main.refreshControls(this$0);
		this$0.showDialog(2);
	}

	Audioplayer_Main$18(Audioplayer_Main audioplayerMain, AudioItem audioitem)
	{
		this$0 = audioplayerMain;
		val$item = audioitem;
	}
}
